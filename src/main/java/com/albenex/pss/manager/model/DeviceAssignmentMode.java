package com.albenex.pss.manager.model;

/**
 * How a device is given to an operator by hand: for one trip (SINGLE), reserved for the operator
 * for later touch assignment (ALLOCATED), or kept until returned (PERMANENT). Stored by ordinal.
 */
public enum DeviceAssignmentMode {
    SINGLE,
    ALLOCATED,
    PERMANENT
}
