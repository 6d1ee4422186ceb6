package de.seldelia.event.falcom;

import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.util.FalcomUtil;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the key whitelist of the falcom device in line with the keys of its unit's users: sends
 * SYS.WhiteList.Set and SYS.WhiteList.Clear commands, one after each answer, and then stores the keys as the
 * device's key cache.
 */
public class FalcomACLUpdateUtil {

    private final static Log log = LogFactory.getLog(FalcomACLUpdateUtil.class);

    private final FalcomCommandSender commandSender;
    private final UnitUserLocal unitUser;
    private final UnitFacadeLocal unitFacade;
    private final UseUserAdminFacadeLocal useUserAdminFacade;
    private final Deque<String> commands = new ArrayDeque<>();
    private Long unitId;
    private List<String> keys;
    private String IMEI;
    private boolean updateInProgress;

    public FalcomACLUpdateUtil(FalcomCommandSender commandSender, EFMMonitoringFacadeLocal efmMonitoringFacade, UnitUserLocal unitUser,
            UnitFacadeLocal unitFacade, UseUserAdminFacadeLocal useUserAdminFacade) {
        this.commandSender = commandSender;
        this.unitUser = unitUser;
        this.unitFacade = unitFacade;
        this.useUserAdminFacade = useUserAdminFacade;
    }

    /**
     * Starts the update: compares the keys of the unit's users with the key cache and sends the first command.
     */
    public void announceUpdate(byte[] aclPayload, RawEventResponse rawEventResponse) throws IOException {
        List<Long> unitIds = unitFacade.findByIMEI(IMEI);
        if (unitIds.isEmpty()) {
            log.warn(IMEI + ": no unit for ACL update " + new String(aclPayload));
            return;
        }
        unitId = unitIds.get(0);
        keys = unitUser.getUserKeys(unitId);
        Map<String, List<String>> permissions = new HashMap<>();
        FalcomUtil.fillPermissionMap(permissions, keys, useUserAdminFacade.getKeyCache(unitId));
        commands.clear();
        for (String key : permissions.getOrDefault("add", List.of())) {
            commands.add("$PFAL,SYS.WhiteList.Set," + key);
        }
        for (String key : permissions.getOrDefault("remove", List.of())) {
            commands.add("$PFAL,SYS.WhiteList.Clear," + key);
        }
        log.info(IMEI + ": ACL update " + new String(aclPayload) + " of unit " + unitId + ": " + permissions);
        updateInProgress = true;
        sendNext();
    }

    private void sendNext() throws IOException {
        if (commands.isEmpty()) {
            useUserAdminFacade.setKeyCache(unitId, keys);
            updateInProgress = false;
            log.info(IMEI + ": ACL update done");
        } else {
            commandSender.sendCommand(commands.poll(), IMEI);
        }
    }

    /**
     * Takes the device's answer to the last whitelist command and sends the next one; an answer holding ERROR
     * ends the update and leaves the key cache as it was.
     */
    public void handleCommandResponse(FalcomEvent falcomEvent) throws IOException {
        if (!updateInProgress) {
            log.info(IMEI + ": no ACL update runs, dropped: " + falcomEvent.getData());
        } else if (falcomEvent.getData().contains("ERROR")) {
            log.warn(IMEI + ": ACL update failed: " + falcomEvent.getData());
            updateInProgress = false;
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
