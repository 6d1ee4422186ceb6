package de.seldelia.eventbase;

/**
 * A named payload that the back end hands to a device connection, e.g. "DSYNC" or "ACLUpdate".
 */
public class EventPayload {

    private String name;
    private byte[] payload;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
