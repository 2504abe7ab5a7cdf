package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public class VTDeviceProfileConfiguration {
}
