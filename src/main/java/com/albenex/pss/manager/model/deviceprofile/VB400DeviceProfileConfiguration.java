package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public class VB400DeviceProfileConfiguration {
}
