package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

/**
 * Web API JSON for the gps dev generator.
 */
public class GpsDevGeneratorAdto {

    public String operator;
    public String deviceId;
    public String method;
    public int interval;
    public double latitude;
    public double longitude;
    public Date startTime;
    public Date endTime;
}
