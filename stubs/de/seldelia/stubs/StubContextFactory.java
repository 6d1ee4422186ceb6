// Stand-in for the application server's JNDI: serves ApplicationServerStub under the names the Falcom handler looks up.
package de.seldelia.stubs;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Named in stubs/jndi.properties; each new InitialContext reads the data file anew.
 */
public class StubContextFactory implements InitialContextFactory {

    private static final List<String> NAMES = List.of("datasync/TaskExecutionFacade/local", "datasync/TaskManagementFacade/local",
            "rts/EFMMonitoringFacade/local", "rts/UnitUser/local", "rts/UnitFacade/local", "rts/UseUserAdminFacade/local");

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        ApplicationServerStub server;
        try {
            server = new ApplicationServerStub(ApplicationServerStub.data());
        } catch (IOException ex) {
            throw (NamingException) new NamingException("no stand-in data: " + ex).initCause(ex);
        }
        // This stub ignores the environment and gives the same stub object for each of the six
        // names, since it implements all their interfaces; any other name throws
        // NameNotFoundException.
        return new InitialContext(true) {
            @Override
            public Object lookup(String name) throws NamingException {
                if (!NAMES.contains(name)) {
                    throw new NameNotFoundException(name);
                }
                return server;
            }
        };
    }
}
