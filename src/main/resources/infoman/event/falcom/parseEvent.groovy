package infoman.event.falcom

import de.seldelia.event.util.efm.groovy.EventParser

/**
 * Falcom parse script: turns a FalcomEvent into the event parameters that the back end takes.
 */
class parseEvent implements EventParser {

    Map<String, Object> parse(Object event) {
        [msgId: event.msgId, msgCode: event.msgCode, data: event.data]
    }
}
