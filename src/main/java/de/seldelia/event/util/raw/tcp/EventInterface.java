package de.seldelia.event.util.raw.tcp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The commands queued by operators, by device IMEI. The start registers {@link #INSTANCE} under {@link #OBJECT_NAME}.
 */
public class EventInterface implements EventInterfaceMBean {

    public static final String OBJECT_NAME = "de.seldelia.event:type=EventInterface";
    public static final EventInterface INSTANCE = new EventInterface();

    private final Map<String, byte[]> messages = new ConcurrentHashMap<>();

    @Override
    public void sendMessage(String id, String message) {
        messages.put(id, message.getBytes());
    }

    @Override
    public byte[] getAndClearMessage(String id) {
        return messages.remove(id);
    }
}
