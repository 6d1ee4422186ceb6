// Stand-in for the application server's EJBs that the Falcom handler looks up through JNDI (see StubContextFactory).
package de.seldelia.stubs;

import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.event.falcom.FalcomUpdateUtil;
import de.seldelia.event.falcom.util.FalcomUtil;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves units, blocked devices, user keys, data sync tasks and configuration parameters from the data file
 * (system property falcom.data, default stubs/falcom-data.properties; README), and keeps in memory what a run
 * changes: task and resource statuses, the keys last written to each device, the events received.
 */
public class ApplicationServerStub implements TaskExecutionFacadeLocal, TaskManagementFacadeLocal, EFMMonitoringFacadeLocal,
        UnitUserLocal, UnitFacadeLocal, UseUserAdminFacadeLocal {

    private static final Log log = LogFactory.getLog(ApplicationServerStub.class);

    /** Statuses by task id, and by task id + "/" + resource. */
    public static final Map<String, String> STATUS = new ConcurrentHashMap<>();
    /** The events the back end received: meta information and parsed parameters in one map each. */
    public static final List<Map<String, Object>> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Held in static memory only, like STATUS and EVENTS. What a run writes therefore outlives
     * each ApplicationServerStub made per InitialContext, but it is empty at every start. As a
     * result, a unit with user keys gets an ACL update on its first event, since the comparison in
     * processEvent finds an empty cache.
     */
    private static final Map<Long, List<String>> KEY_CACHE = new ConcurrentHashMap<>();

    private final Properties data;

    public ApplicationServerStub(Properties data) {
        this.data = data;
    }

    public static Properties data() throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("falcom.data", "stubs/falcom-data.properties")))) {
            data.load(reader);
        }
        return data;
    }

    private List<String> list(String key) {
        String value = data.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    @Override
    public List<Long> findByIMEI(String imei) {
        List<Long> unitIds = new ArrayList<>();
        for (String unitId : list("unit." + imei)) {
            unitIds.add(Long.valueOf(unitId));
        }
        return unitIds;
    }

    @Override
    public boolean isBlocked(String imei) {
        return list("blocked").contains(imei);
    }

    @Override
    public List<String> getUserKeys(Long unitId) {
        return list("keys." + unitId);
    }

    @Override
    public List<String> getKeyCache(Long unitId) {
        return KEY_CACHE.getOrDefault(unitId, new ArrayList<>());
    }

    @Override
    public void setKeyCache(Long unitId, List<String> keys) {
        KEY_CACHE.put(unitId, new ArrayList<>(keys));
    }

    @Override
    public void setTaskStatus(String taskId, String status) {
        STATUS.put(taskId, status);
    }

    @Override
    public void setResourceStatus(String taskId, String resource, String status) {
        STATUS.put(taskId + "/" + resource, status);
    }

    /**
     * Answers with a DSYNC payload for a pending task of the event's units, and with an ACL update where their
     * users' keys differ from those last written to the device.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<EventResponse> processEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
        log.info("event " + parsedEventParameters + " " + metaInfo);
        Map<String, Object> event = new HashMap<>(metaInfo);
        event.putAll(parsedEventParameters);
        EVENTS.add(event);
        List<EventResponse> responses = new ArrayList<>();
        for (Long unitId : (List<Long>) metaInfo.get("efm.unitIds")) {
            String taskId = pendingTask(unitId);
            if (taskId != null && responses.isEmpty()) {
                responses.add(dataSyncResponse(taskId));
            }
            if (!new HashSet<>(getUserKeys(unitId)).equals(new HashSet<>(getKeyCache(unitId)))) {
                responses.addAll(FalcomUtil.createFalcomACLResponse().getEventResponses());
            }
        }
        return responses;
    }

    private String pendingTask(Long unitId) {
        String unfinished = FalcomUtil.TaskResourceStatus.UNFINISHED.getValue();
        for (String key : data.stringPropertyNames()) {
            if (key.matches("task\\.[^.]+\\.unit") && data.getProperty(key).trim().equals(unitId.toString())) {
                String taskId = key.split("\\.")[1];
                if (STATUS.getOrDefault(taskId, unfinished).equals(unfinished)) {
                    return taskId;
                }
            }
        }
        return null;
    }

    private EventResponse dataSyncResponse(String taskId) {
        Properties task = new Properties();
        task.setProperty(FalcomUpdateUtil.TASK_ID, taskId);
        String prefix = "task." + taskId + ".cnf.";
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                task.setProperty(key.substring(prefix.length()), data.getProperty(key));
            }
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            task.store(text, null);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        EventPayload payload = new EventPayload();
        payload.setName("DSYNC");
        payload.setPayload(text.toByteArray());
        EventResponse response = new EventResponse();
        response.setConfigurationUpdateAvailable(true);
        response.addPayload(payload);
        return response;
    }
}
