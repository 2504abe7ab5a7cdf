package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceAssignmentMode {
    ALLOCATED, PERMANENT, SINGLE;
}
