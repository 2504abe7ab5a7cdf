package com.albenex.pss.manager.model.deviceImages;

/** SKELETON */
public class DeviceImageFile {
    public static class DeviceImageFileSlice {
    }
}
