package de.seldelia.event.falcom.model;

/**
 * One event of a falcom device: {@code msgId,msgCode,data>}.
 */
public class FalcomEvent {

    private int msgId;
    private int msgCode;
    private String data;
    private String deviceId;
    private long metaReceiveTime;
    private IdentificationSequence idSequence;

    /**
     * Parses a standard event. White space and a '$' before it and the closing '>' are dropped.
     *
     * @param text        the event as read, up to and including its '>'
     * @param receiveTime time the event was received
     * @return the event; its data is null where the text is empty (the connection was closed)
     * @throws FalcomProtocolException if msgId or msgCode is not a number
     */
    public static FalcomEvent parse(String text, long receiveTime) throws FalcomProtocolException {
        FalcomEvent falcomEvent = new FalcomEvent();
        falcomEvent.setMetaReceiveTime(receiveTime);
        String event = text.strip();
        if (event.endsWith(">")) {
            event = event.substring(0, event.length() - 1);
        }
        if (event.startsWith("$")) {
            event = event.substring(1);
        }
        if (event.isEmpty()) {
            return falcomEvent;
        }
        String[] parts = event.split(",", 3);
        try {
            falcomEvent.setMsgId(Integer.parseInt(parts[0].trim()));
            falcomEvent.setMsgCode(Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            throw new FalcomProtocolException("no msgId and msgCode in event: " + text, ex);
        }
        falcomEvent.setData(parts.length > 2 ? parts[2] : "");
        return falcomEvent;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMetaReceiveTime(long metaReceiveTime) {
        this.metaReceiveTime = metaReceiveTime;
    }

    public void setIdSequence(IdentificationSequence idSequence) {
        this.idSequence = idSequence;
    }

    @Override
    public String toString() {
        return msgId + "," + msgCode + "," + data + " (received " + metaReceiveTime + ")";
    }
}
