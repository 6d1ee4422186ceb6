/*
 * Keeps the back end's responses for one raw event together with the event, its parsed parameters
 * and the meta information used. Callers can read the responses and log the whole outcome in one
 * line.
 */
package de.seldelia.event.util;

import de.seldelia.eventbase.EventResponse;

import java.util.List;
import java.util.Map;

/**
 * The outcome of handling one raw event: the back end's responses, with the event as it was parsed.
 */
public class RawEventResponse {

    private final List<EventResponse> eventResponses;
    private final Object event;
    private final Map<String, Object> parsedEventParameters;
    private final Map<String, Object> metaInfo;

    public RawEventResponse(List<EventResponse> eventResponses, Object event, Map<String, Object> parsedEventParameters,
            Map<String, Object> metaInfo) {
        this.eventResponses = eventResponses;
        this.event = event;
        this.parsedEventParameters = parsedEventParameters;
        this.metaInfo = metaInfo;
    }

    public List<EventResponse> getEventResponses() {
        return eventResponses;
    }

    @Override
    public String toString() {
        // Every field goes into the text, so a log line shows the event as it was parsed right
        // next to what the back end answered.
        return "RawEventResponse[event=" + event + ", parsed=" + parsedEventParameters + ", metaInfo=" + metaInfo
                + ", responses=" + eventResponses + "]";
    }
}
