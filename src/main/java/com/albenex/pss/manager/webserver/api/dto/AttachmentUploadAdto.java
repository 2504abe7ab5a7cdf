package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;

/**
 * Web API JSON answering the upload of a file that is kept as an attachment until a later call
 * puts it to use: the attachment's id, the uploaded file's name and its size.
 */
public class AttachmentUploadAdto {

    public Long id;
    public String fileName;
    public Long size;

    public AttachmentUploadAdto() {
    }

    public AttachmentUploadAdto(String fileName, AttachedFile attachment) {
        this.id = attachment.getId();
        this.fileName = fileName;
        this.size = attachment.getSize();
    }
}
