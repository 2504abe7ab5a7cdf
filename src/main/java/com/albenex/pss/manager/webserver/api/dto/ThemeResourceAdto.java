package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;

/**
 * Web API JSON answering the upload of a theme resource (such as a login logo or background), for
 * the settings call that then puts it in place.
 */
public class ThemeResourceAdto extends AttachmentUploadAdto {

    public ThemeResourceAdto() {
    }

    public ThemeResourceAdto(String fileName, AttachedFile attachment) {
        super(fileName, attachment);
    }
}
