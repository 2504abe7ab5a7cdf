package com.albenex.pss.manager.logic.auror.dto;

/**
 * A file of an event. It is sent with the content type and file name to add the file; the answer
 * carries the URL the file's content is uploaded to.
 */
public class FileReferenceDto {
    public String contentType;
    public String fileName;
    public String uploadUrl;

    public FileReferenceDto() {
    }

    public FileReferenceDto(String contentType, String fileName, String uploadUrl) {
        this.contentType = contentType;
        this.fileName = fileName;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public String toString() {
        // The upload URL carries an access signature, so only whether there is one is shown.
        return "FileReferenceDto [contentType=" + contentType + ", fileName=" + fileName + ", uploadUrl="
                + (uploadUrl != null ? "present" : "none") + "]";
    }
}
