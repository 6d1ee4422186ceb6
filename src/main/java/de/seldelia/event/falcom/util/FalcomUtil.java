package de.seldelia.event.falcom.util;

import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FalcomUtil class provide methods and enums for FalcomEvents.
 *
 */
public class FalcomUtil {

    public static final Log log = LogFactory.getLog(FalcomUtil.class);


    /**
     * Enum for database actions.
     */
    public enum DBAction {
        ADD, REMOVE, UPDATE
    }


    /**
     * Enum for update status.
     */
    public enum UpdateStatus {
        READY,
        // task is running
        IN_PROGRESS,
        // update finished
        FINISHED
    }

    public enum TaskResourceStatus {
        UNFINISHED("unfinished"), FINISHED("finished"), ERROR("error");
        String value;

        TaskResourceStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }


    /**
     * Creates an ACL update response whose payload is the current time in milliseconds.
     *
     * @return response with a single ACL update event response
     */
    public static RawEventResponse createFalcomACLResponse() {
        String method = "createFalcomACLResponse()";
        // create FalcomACL response with payload
        EventPayload mockEventPayload = new EventPayload();
        // for ACL update
        //get the time in milliseconds...Use that as the payload
        mockEventPayload.setName("ACLUpdate");
        // The payload is the decimal digits of the millisecond count, encoded with the platform
        // default charset.
        byte[] timeByte = Long.toString(System.currentTimeMillis()).getBytes();
        mockEventPayload.setPayload(timeByte);

        EventResponse aclEventResponse = new EventResponse();
        // set all the fields
        aclEventResponse.setConfigurationUpdateAvailable(false);
        aclEventResponse.setEventResponse(true);
        aclEventResponse.setVPN(false);
        aclEventResponse.setUserACLChanged(true);
        aclEventResponse.setGeoAreasChanged(false);
        aclEventResponse.setSoftwareUpdateAvailable(false);
        aclEventResponse.setReset(false);
        aclEventResponse.setSlowDownEvents(false);
        aclEventResponse.addPayload(mockEventPayload);

        List<EventResponse> aclEventResponses = new ArrayList<>();
        aclEventResponses.add(aclEventResponse);

        log.debug(method + " ACL Update Payload created");
        return new RawEventResponse(aclEventResponses, null, null, null);
    }

    /**
     * Compare user key from database with user keys from catch in order to check permission changes since the last Update.
     *
     * @param returnedUserKeyMap  receives the "add" and "remove" key lists
     * @param actualKeyPermission hold the value with new assignmented keys
     * @param keyCatch            hold the user permission actual assignmented
     */
    public static void fillPermissionMap(Map<String, List<String>> returnedUserKeyMap, List<String> actualKeyPermission, List<String> keyCatch) {
        // When both lists are empty the map is left untouched, so callers get no "add" or "remove"
        // entry rather than empty lists.
        if (actualKeyPermission.isEmpty() && keyCatch.isEmpty()) {
            log.debug("No permission found to update");
        } else {
            // Result: "add" holds keys only in actualKeyPermission, "remove" holds keys only in
            // keyCatch. Example: actual [a, b], catch [b, c] gives add [a], remove [c].
            List<String> similar = new ArrayList<>(actualKeyPermission);

            List<String> different = new ArrayList<>();
            List<String> addKeys = new ArrayList<>();
            List<String> removeKeys = new ArrayList<>();
            different.addAll(actualKeyPermission);
            different.addAll(keyCatch);
            // keep keys present in both lists
            similar.retainAll(keyCatch);
            // remove common keys
            different.removeAll(similar);

            // get original value from database
            List<String> tmp_actualKeyPermission = new ArrayList<>();
            tmp_actualKeyPermission.addAll(actualKeyPermission);
            // removeAll drops every copy of a shared key, so a key listed twice on one side and
            // once on the other never reaches add or remove.
            tmp_actualKeyPermission.removeAll(similar);

            // get original value from Catch
            List<String> tmp_keyCatch = new ArrayList<>();
            tmp_keyCatch.addAll(keyCatch);
            tmp_keyCatch.removeAll(similar);

            // catch all permission for updating
            List<String> tempActual = new ArrayList<>();
            tempActual.addAll(tmp_actualKeyPermission);
            tempActual.addAll(tmp_keyCatch);

            // add permission for updating
            addKeys.addAll(tempActual);
            // Duplicates that are on one side only stay duplicated here and in removeKeys.
            addKeys.retainAll(actualKeyPermission);

            // remove permission for updating
            removeKeys.addAll(tempActual);
            removeKeys.retainAll(keyCatch);

            returnedUserKeyMap.put("add", addKeys);
            returnedUserKeyMap.put("remove", removeKeys);
        }
    }

    /**
     * Handle the Datasync Payload
     *
     * @param dataSyncPayload
     * @return payload as string
     */
    public static String handleDataSyncPayload(byte[] dataSyncPayload) {
        String method = "handleDataSyncPayload()";
        // Decoding uses the platform default charset. A null array throws a NullPointerException
        // here before anything is returned.
        log.debug(method + new String(dataSyncPayload));

        return new String(dataSyncPayload);

    }


    /**
     * Concatenates the data of the given events into one complete event.
     *
     * @param list list of FalcomEvent for concat
     * @return complete FalcomEvent
     */
    public static FalcomEvent constructCompleteEvent(List<FalcomEvent> list) {
        String IMEI = null;
        StringBuilder sb = new StringBuilder();
        for (FalcomEvent falcomEvent : list) {
            // Data is joined in list order, so the caller must pass the parts already ordered.
            sb.append(falcomEvent.getData());
        }

        if (list.size() > 0) {
            // The device id is taken from the first event only. An empty list yields a null id and
            // empty data.
            IMEI = list.get(0).getDeviceId();
        }

        // The "^M" replacement only affects the logged text; the returned event keeps the raw
        // concatenation from sb.
        final String completeData = sb.toString().replace("^M", "\n");
        log.info("Complete Event " + IMEI + ": \n" + completeData + "\n");
        // build FalcomEvent for return
        FalcomEvent event = new FalcomEvent();
        event.setMsgId(3);
        event.setMsgCode(5);
        event.setData(sb.toString());
        event.setDeviceId(IMEI);
        event.setMetaReceiveTime(System.currentTimeMillis());

        return event;
    }

}
