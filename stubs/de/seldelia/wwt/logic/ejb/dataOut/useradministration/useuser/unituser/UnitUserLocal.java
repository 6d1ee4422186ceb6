// Stand-in for the application server's EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser;

import java.util.List;

/**
 * The users of a unit.
 */
public interface UnitUserLocal {

    /**
     * @return the keys that the unit's users hold
     */
    List<String> getUserKeys(Long unitId);
}
