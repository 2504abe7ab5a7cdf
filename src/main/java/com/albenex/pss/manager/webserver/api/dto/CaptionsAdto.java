package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.export.AnnotationConfig;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Captions read from an uploaded WebVTT file, as CAPTION annotations the web client can add to a
 * clip's annotation configuration.
 */
@Schema(description = "Captions imported from a WebVTT file.")
public class CaptionsAdto {

    @Schema(description = "One caption annotation per cue of the file, in file order.")
    public AnnotationConfig.Annotation[] captions;

    public CaptionsAdto(AnnotationConfig.Annotation[] captions) {
        this.captions = captions;
    }
}
