package de.seldelia.event.util.efm.groovy;

import java.util.Map;

/**
 * A parse script (Groovy) that turns a raw event into the event parameters the back end takes.
 */
public interface EventParser {

    Map<String, Object> parse(Object event);
}
