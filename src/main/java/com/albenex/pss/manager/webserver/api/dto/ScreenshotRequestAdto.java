package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the screenshot request.
 */
public class ScreenshotRequestAdto {

    public long videoId;
    public double offset;
}
