package de.seldelia.event.util.raw.tcp;

/**
 * JMX interface through which an operator queues a command for a device, sent after its next event.
 */
public interface EventInterfaceMBean {

    /**
     * Queues a command for the device with the given IMEI; it replaces one still queued.
     */
    void sendMessage(String id, String message);

    /**
     * @return the command queued for the device, once, else null
     */
    byte[] getAndClearMessage(String id);
}
