package com.albenex.pss.manager.model;

/**
 * The assignment state of a device: unassigned; assigned for one trip by hand, by touch from the
 * pool, by touch of a device allocated to the operator, or by a mass touch assignment; allocated
 * to an operator; assigned permanently; or being provisioned with an eSIM. Stored by ordinal in
 * device.assignment_state.
 */
public enum DeviceAssignmentState {
    UNASSIGNED,
    SINGLE_MANUAL,
    SINGLE_TOUCH_POOL,
    SINGLE_TOUCH_ALLOCATED,
    ALLOCATED,
    PERMANENT,
    SINGLE_TOUCH_MASS,
    ESIM_PROVISIONING;

    /**
     * The state a device gets when assigned by hand in the given mode.
     */
    public static DeviceAssignmentState computeManualAssignState(DeviceAssignmentMode mode) {
        switch (mode) {
            case ALLOCATED:
                return ALLOCATED;
            case PERMANENT:
                return PERMANENT;
            case SINGLE:
            default:
                return SINGLE_MANUAL;
        }
    }

    /**
     * The state a device in this state gets when an operator touches it: a device allocated to
     * the operator, or one the operator may allocate, becomes SINGLE_TOUCH_ALLOCATED; otherwise
     * SINGLE_TOUCH_MASS for a mass assignment and SINGLE_TOUCH_POOL for a single one.
     */
    public DeviceAssignmentState computeTouchAssignedState(boolean operatorCanAllocate, boolean massAssign) {
        if (this == ALLOCATED || operatorCanAllocate) {
            return SINGLE_TOUCH_ALLOCATED;
        }
        return massAssign ? SINGLE_TOUCH_MASS : SINGLE_TOUCH_POOL;
    }

    /**
     * The action that takes a device from this state to the new one.
     */
    public DeviceAssignmentAction computeAction(DeviceAssignmentState newState) {
        switch (newState) {
            case ALLOCATED:
                return DeviceAssignmentAction.ALLOCATE;
            case PERMANENT:
                return DeviceAssignmentAction.PERMANENT;
            case SINGLE_TOUCH_ALLOCATED:
                return (this == ALLOCATED) ? DeviceAssignmentAction.SINGLE : DeviceAssignmentAction.ALLOCATE_AND_ASSIGN;
            default:
                return DeviceAssignmentAction.SINGLE;
        }
    }

    /**
     * True for the states that end when the device is returned from the trip.
     */
    public boolean isSingleTrip() {
        return this == SINGLE_MANUAL || isTouchAssign();
    }

    /**
     * True while the device is allocated to an operator and waiting to be touched.
     */
    public boolean isAllocated() {
        return this == ALLOCATED;
    }

    public boolean isTouchAssign() {
        return this == SINGLE_TOUCH_POOL || this == SINGLE_TOUCH_ALLOCATED || this == SINGLE_TOUCH_MASS;
    }
}
