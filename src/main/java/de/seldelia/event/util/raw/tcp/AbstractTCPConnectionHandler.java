package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Base of the handlers of one device connection over TCP: runs {@link #processData()} on the connection's
 * streams, hands each event through the parse script to the back end, and closes the connection at the end.
 */
public abstract class AbstractTCPConnectionHandler implements Runnable {

    private final Log log;
    private Socket socket;
    protected InputStream in;
    protected OutputStream out;
    private String identification;
    private EFMMonitoringFacadeLocal efmMonitoringFacade;
    private int packets;

    protected AbstractTCPConnectionHandler(Socket socket, Log log) {
        this.socket = socket;
        this.log = log;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Runs {@link #processData()} on the connection and closes it when that returns or throws.
     */
    @Override
    public void run() {
        try (Socket connection = socket) {
            in = new BufferedInputStream(connection.getInputStream());
            out = connection.getOutputStream();
            processData();
        } catch (IOException | RuntimeException ex) {
            log.warn(getLogIdentification() + ": connection closed: " + ex);
        }
        log.info(getLogIdentification() + ": connection ended, " + packets + " packets sent");
    }

    protected abstract void processData() throws IOException;

    protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

    protected abstract UnitFacadeLocal getUnitFacade();

    protected abstract String getParseEntryPoint();

    protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

    /**
     * @return the event that announces a device with no unit to the back end
     */
    protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

    /**
     * Parses the event with the parse script, finds its unit ids and hands it to the back end.
     *
     * @param metaInfo meta information known already, or null
     */
    @SuppressWarnings("unchecked")
    protected RawEventResponse handleRawEvent(Object event, long receiveTime, Map<String, Object> metaInfo) throws IOException {
        Map<String, Object> meta = metaInfo == null ? new HashMap<>() : metaInfo;
        meta.put("efm.identification", identification);
        meta.put("efm.receiveTime", receiveTime);
        Map<String, Object> parsedEventParameters;
        try {
            parsedEventParameters = getParseEntryPointLoader().load(getParseEntryPoint()).parse(event);
        } catch (ReflectiveOperationException ex) {
            throw new IOException("parse script " + getParseEntryPoint() + " not loaded", ex);
        }
        lookupUnitId(event, parsedEventParameters, meta);
        if (((List<Long>) meta.get("efm.unitIds")).isEmpty()) {
            meta.put("efm.easyInstallEvent", createEasyInstallEvent(parsedEventParameters, meta));
        }
        return new RawEventResponse(efmMonitoringFacade.processEvent(parsedEventParameters, meta), event, parsedEventParameters, meta);
    }

    /**
     * @throws ConnectionClosedException if the back end lists the device as blocked
     */
    protected void checkForBlockedDevice() throws ConnectionClosedException {
        if (efmMonitoringFacade.isBlocked(identification)) {
            throw new ConnectionClosedException(getLogIdentification() + ": device is blocked");
        }
    }

    protected void logTimeoutException(IOException ex) {
        log.info(getLogIdentification() + ": connection closed: " + ex.getMessage());
    }

    protected void trafficCounterAddPacket() {
        packets++;
    }

    protected EventInterfaceMBean getEventInterfaceMBean() {
        return EventInterface.INSTANCE;
    }

    protected void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
        this.efmMonitoringFacade = efmMonitoringFacade;
    }

    public String getIdentification() {
        return identification;
    }

    protected void setIdentification(String identification) {
        this.identification = identification;
    }

    protected String getLogIdentification() {
        return getClass().getSimpleName() + "[" + identification + "]";
    }
}
