// Stand-in for the application server's EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.wwt.logic.ejb.general.monitoring;

import de.seldelia.eventbase.EventResponse;

import java.util.List;
import java.util.Map;

/**
 * The event back end.
 */
public interface EFMMonitoringFacadeLocal {

    boolean isBlocked(String imei);

    /**
     * Takes a parsed event; metaInfo holds its unit ids under "efm.unitIds".
     *
     * @return the responses for the device connection
     */
    List<EventResponse> processEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);
}
