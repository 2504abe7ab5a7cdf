package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

/**
 * Web API JSON for the rtsp output.
 */
public class RtspOutputAdto {

    public UserNameAdto operator;
    public String device;
    public Integer tvmPanelIndex;
    public Date lockedTimeStamp;
}
