package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

/**
 * A custom field holder that stands for media, so that thumbnails can be chosen by media type.
 */
public interface VideoCustomFieldHolder extends CustomFieldHolder {

    VideoFileMediaType getMediaType();

    boolean isAvailable();
}
