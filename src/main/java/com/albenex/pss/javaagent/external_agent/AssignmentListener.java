package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.javaagent.other.DeviceController;

/**
 * Listener for the assignment of a device
 *
 */
public interface AssignmentListener {
    
    /**
     * Called when the device has been successfully unassigned.
     * The operator may be null if it could not be determined.
     * 
     * @param operatorUsername username of the operator that was unassigned
     * @param deviceController device controller
     */
    void unassign(String operatorUsername, DeviceController deviceController);
    
    /**
     * Called when a device has been successfully assigned to a user
     * @param operatorUsername the username of the operator assigned
     * @param deviceController device controller
     */
    void assign(String operatorUsername, DeviceController deviceController);
    
}
