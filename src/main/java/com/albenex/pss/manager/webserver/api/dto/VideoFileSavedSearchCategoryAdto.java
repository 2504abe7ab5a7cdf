package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the video file saved search category.
 */
public class VideoFileSavedSearchCategoryAdto {

    public String name;
    public List<VideoFileSavedSearchAdto> searches;
}
