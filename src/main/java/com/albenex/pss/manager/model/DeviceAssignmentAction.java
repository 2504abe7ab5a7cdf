package com.albenex.pss.manager.model;

/**
 * What an assignment does to a device: allocate it to the operator only, allocate and assign it
 * at once, assign it for one trip, or assign it permanently.
 */
public enum DeviceAssignmentAction {
    ALLOCATE,
    ALLOCATE_AND_ASSIGN,
    SINGLE,
    PERMANENT
}
