// Stand-in for the application server's datasync EJB interface; implemented by de.seldelia.stubs.ApplicationServerStub.
package de.seldelia.datasync.ejb;

/**
 * The execution record of data sync tasks.
 */
public interface TaskExecutionFacadeLocal {

    /**
     * Records the status of one resource (configuration entry) of a task.
     */
    void setResourceStatus(String taskId, String resource, String status);
}
