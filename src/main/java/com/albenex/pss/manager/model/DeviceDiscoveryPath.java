package com.albenex.pss.manager.model;

/** SKELETON */
public interface DeviceDiscoveryPath {
}
