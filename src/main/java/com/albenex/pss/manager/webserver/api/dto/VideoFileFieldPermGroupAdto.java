package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A field permission group as offered for video file saved searches.
 */
@Schema(description = "Field permission group of a video file saved search")
public class VideoFileFieldPermGroupAdto extends FieldPermGroupAdtoBase {

    public VideoFileFieldPermGroupAdto() {
    }

    public VideoFileFieldPermGroupAdto(CustomField.FieldPermGroup group) {
        super(group);
    }
}
