package de.seldelia.event.falcom;

import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.util.FalcomUtil.TaskResourceStatus;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the configuration of a data sync task to the falcom device as CNF.Set commands, one after each answer,
 * and reports the task's progress to the datasync back end.
 */
public class FalcomUpdateUtil {

    /** Key of the task id in a DSYNC payload; every other key is a configuration entry. */
    public static final String TASK_ID = "taskId";

    private final static Log log = LogFactory.getLog(FalcomUpdateUtil.class);

    private final FalcomCommandSender commandSender;
    private final TaskExecutionFacadeLocal executionFacade;
    private final TaskManagementFacadeLocal managementFacade;
    private final Deque<String> resources = new ArrayDeque<>();
    private Properties configuration;
    private String taskId;
    private String resource;
    private String IMEI;
    private boolean updateInProgress;

    public FalcomUpdateUtil(FalcomCommandSender commandSender, TaskExecutionFacadeLocal executionFacade,
            TaskManagementFacadeLocal managementFacade, EFMMonitoringFacadeLocal efmMonitoringFacade) {
        this.commandSender = commandSender;
        this.executionFacade = executionFacade;
        this.managementFacade = managementFacade;
    }

    /**
     * Starts the update with the DSYNC payload (task id and configuration entries): sends the first entry.
     */
    public void anounceUpdate(Properties configuration) throws IOException {
        this.configuration = configuration;
        taskId = (String) configuration.remove(TASK_ID);
        resources.clear();
        resources.addAll(new TreeSet<>(configuration.stringPropertyNames()));
        log.info(IMEI + ": data sync task " + taskId + " with " + resources.size() + " entries");
        updateInProgress = true;
        managementFacade.setTaskStatus(taskId, TaskResourceStatus.UNFINISHED.getValue());
        sendNext();
    }

    private void sendNext() throws IOException {
        resource = resources.poll();
        if (resource == null) {
            finish(TaskResourceStatus.FINISHED);
            return;
        }
        executionFacade.setResourceStatus(taskId, resource, TaskResourceStatus.UNFINISHED.getValue());
        commandSender.sendCommand("$PFAL,CNF.Set," + resource + "=" + configuration.getProperty(resource), IMEI);
    }

    private void finish(TaskResourceStatus status) {
        managementFacade.setTaskStatus(taskId, status.getValue());
        updateInProgress = false;
        log.info(IMEI + ": data sync task " + taskId + " " + status.getValue());
    }

    /**
     * Takes the device's answer to the last CNF.Set command and sends the next one; an answer holding ERROR ends
     * the task with an error. Anything else is logged and dropped.
     */
    public void handleCommandResponse(FalcomEvent falcomEvent) throws IOException {
        String answer = falcomEvent.getData();
        if (!updateInProgress || !answer.contains("CNF.Set")) {
            log.info(IMEI + ": no data sync answer, dropped: " + answer);
            return;
        }
        TaskResourceStatus status = answer.contains("ERROR") ? TaskResourceStatus.ERROR : TaskResourceStatus.FINISHED;
        executionFacade.setResourceStatus(taskId, resource, status.getValue());
        if (status == TaskResourceStatus.ERROR) {
            finish(status);
        } else {
            sendNext();
        }
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void setUpdateInProgress(boolean updateInProgress) {
        this.updateInProgress = updateInProgress;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }
}
