package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;

/**
 * Web API JSON answering the upload of a help file, for the call that then installs it.
 */
public class HelpFileAttachmentAdto extends AttachmentUploadAdto {

    public HelpFileAttachmentAdto() {
    }

    public HelpFileAttachmentAdto(String fileName, AttachedFile attachment) {
        super(fileName, attachment);
    }
}
