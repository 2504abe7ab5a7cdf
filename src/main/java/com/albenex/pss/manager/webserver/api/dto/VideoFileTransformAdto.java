package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

/**
 * Web API JSON for the video file transform.
 */
public class VideoFileTransformAdto {

    public SimpleTransformMatrix transform;
    public Boolean original;
}
