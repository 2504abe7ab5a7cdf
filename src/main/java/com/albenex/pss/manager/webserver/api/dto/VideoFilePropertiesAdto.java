/*
 * Carries the properties shown for a video file: its device name, operator, start time and custom
 * field values.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;
import java.util.List;

/**
 * Web API JSON for the video file properties.
 */
public class VideoFilePropertiesAdto {

    public UserNameAdto operator;
    public String deviceName;
    public Date startTime;
    public List<CustomFieldAdto> customFields;

    public VideoFilePropertiesAdto() {
    }

    /**
     * The parameters come in a different order from the fields (deviceName before operator), so
     * callers must pass them by position with care.
     */
    public VideoFilePropertiesAdto(String deviceName, UserNameAdto operator, Date startTime, List<CustomFieldAdto> customFields) {
        this.deviceName = deviceName;
        this.operator = operator;
        this.startTime = startTime;
        this.customFields = customFields;
    }
}
