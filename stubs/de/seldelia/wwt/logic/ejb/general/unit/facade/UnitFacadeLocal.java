// Stand-in for the application server's EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.wwt.logic.ejb.general.unit.facade;

import java.util.List;

public interface UnitFacadeLocal {

    /**
     * @return the ids of the units of the device with this IMEI
     */
    List<Long> findByIMEI(String imei);
}
