// Stand-in for the application server's EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser;

import java.util.List;

/**
 * The cache of the keys last written to a unit's device.
 */
public interface UseUserAdminFacadeLocal {

    List<String> getKeyCache(Long unitId);

    void setKeyCache(Long unitId, List<String> keys);
}
