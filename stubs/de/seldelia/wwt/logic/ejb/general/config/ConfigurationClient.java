// Stand-in for the application server's configuration client: parameters come from the stand-in data file.
package de.seldelia.wwt.logic.ejb.general.config;

import de.seldelia.stubs.ApplicationServerStub;

import java.io.IOException;

public class ConfigurationClient {

    /**
     * @return the parameter from the data file, else the default value
     */
    public Object getParameter(String name, Object defaultValue) throws IOException {
        Object value = ApplicationServerStub.data().get(name);
        return value == null ? defaultValue : value;
    }
}
