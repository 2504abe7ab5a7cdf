package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * Replicated metadata of one video clip of an incident: the device that recorded it and the URNs of
 * its video files, in order.
 */
public class IncidentVideoClipMetadata {

    private DeviceMetadata device;
    private List<String> videosUrns;

    protected IncidentVideoClipMetadata() {
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    /**
     * The URNs of the clip's video files; null when the sending site gave none.
     */
    public List<String> getVideosUrns() {
        return videosUrns;
    }
}
