package de.seldelia.event.falcom;

import java.io.IOException;

/**
 * Sends commands to a connected falcom device.
 */
public interface FalcomCommandSender {

    /**
     * Sends the command followed by CR LF.
     *
     * @param command      PFAL command, e.g. $PFAL,CNF.Set,DEVICE.NAME=car1
     * @param logMsgPrefix names the sender in the log
     */
    void sendCommand(String command, String logMsgPrefix) throws IOException;
}
