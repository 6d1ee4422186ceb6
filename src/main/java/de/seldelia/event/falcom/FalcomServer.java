/*
 * Starts the receiver and never returns normally. It registers the shared EventInterface with the
 * platform MBean server so operators can queue commands over JMX. Then it accepts TCP connections
 * on the port given as the first argument, giving each socket to a new handler that runs on its
 * own thread.
 */
package de.seldelia.event.falcom;

import de.seldelia.event.util.raw.tcp.EventInterface;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the falcom event receiver: listens on the given TCP port and runs a {@link FalcomConnectionHandler} for
 * each connection on its own thread.
 */
public class FalcomServer {

    private final static Log log = LogFactory.getLog(FalcomServer.class);

    public static void main(String[] args) throws Exception {
        // Registration happens once per JVM; a second call to main in the same JVM would fail
        // here, because JMX refuses a second MBean under the same object name.
        ManagementFactory.getPlatformMBeanServer().registerMBean(EventInterface.INSTANCE, new ObjectName(EventInterface.OBJECT_NAME));
        // args[0] must be a decimal port number, otherwise Integer.parseInt throws before anything
        // listens.
        try (ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]))) {
            log.info("Falcom event receiver listening on port " + serverSocket.getLocalPort());
            while (true) {
                Socket socket = serverSocket.accept();
                FalcomConnectionHandler handler = new FalcomConnectionHandler();
                handler.setSocket(socket);
                new Thread(handler, "falcom-" + socket.getRemoteSocketAddress()).start();
            }
        }
    }
}
