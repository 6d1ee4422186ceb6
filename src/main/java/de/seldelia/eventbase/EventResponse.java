/*
 * Holds the back end's answer to one event as a set of flags plus a list of payloads. The flags
 * are only written, through setters. The payload list is the only part a reader gets back.
 */
package de.seldelia.eventbase;

import java.util.ArrayList;
import java.util.List;

/**
 * The back end's answer to one event: what changed for the unit, and payloads for the device connection.
 */
public class EventResponse {

    private boolean configurationUpdateAvailable;
    private boolean eventResponse;
    private boolean vpn;
    private boolean userACLChanged;
    private boolean geoAreasChanged;
    private boolean softwareUpdateAvailable;
    private boolean reset;
    private boolean slowDownEvents;
    /**
     * Created with the object and never replaced, so getPayloads never returns null; an empty list
     * means there is nothing to send to the connection.
     */
    private final List<EventPayload> payloads = new ArrayList<>();

    public void setConfigurationUpdateAvailable(boolean configurationUpdateAvailable) {
        this.configurationUpdateAvailable = configurationUpdateAvailable;
    }

    public void setEventResponse(boolean eventResponse) {
        this.eventResponse = eventResponse;
    }

    public void setVPN(boolean vpn) {
        this.vpn = vpn;
    }

    public void setUserACLChanged(boolean userACLChanged) {
        this.userACLChanged = userACLChanged;
    }

    public void setGeoAreasChanged(boolean geoAreasChanged) {
        this.geoAreasChanged = geoAreasChanged;
    }

    public void setSoftwareUpdateAvailable(boolean softwareUpdateAvailable) {
        this.softwareUpdateAvailable = softwareUpdateAvailable;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public void setSlowDownEvents(boolean slowDownEvents) {
        this.slowDownEvents = slowDownEvents;
    }

    /**
     * Payloads keep the order they are added in, and duplicates are kept.
     */
    public void addPayload(EventPayload payload) {
        payloads.add(payload);
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in this response.
     */
    public List<EventPayload> getPayloads() {
        return payloads;
    }
}
