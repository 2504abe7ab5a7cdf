package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceDeleted {
    ELSEWHERE, FORGOTTEN, FORGOTTEN_ELSEWHERE, VISIBLE;
}
