package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the create available video subscription request.
 */
public class CreateAvailableVideoSubscriptionRequestAdto {

    public String recordingId;
    public Integer index;
    public String feedId;
}
