// Stand-in for the application server's datasync EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.datasync.ejb;

/**
 * The store of data sync tasks; a task is pending until its status is finished or error.
 */
public interface TaskManagementFacadeLocal {

    void setTaskStatus(String taskId, String status);
}
