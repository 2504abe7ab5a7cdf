package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the video file.
 */
public class VideoFileAdto {

    public String path;
    public List<GeoFixEntryAdto> locationEntries;
    public GeoFixEntryAdto startLocation;
}
