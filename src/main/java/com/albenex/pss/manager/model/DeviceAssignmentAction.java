package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceAssignmentAction {
    ALLOCATE, ALLOCATE_AND_ASSIGN, PERMANENT, SINGLE;
}
