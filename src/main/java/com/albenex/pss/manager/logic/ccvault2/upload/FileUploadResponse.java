package com.albenex.pss.manager.logic.ccvault2.upload;

import com.albenex.pss.manager.logic.ccvault2.request.FileData;

import java.util.List;

/**
 * The version 2 vault's answer to an upload request: each file of the request with the chunks to
 * send it in.
 */
public class FileUploadResponse {
    public List<FileData> files;
    /** Where the upload is completed and verified, relative to the vault host (as in version 1). */
    public String path;

    public FileUploadResponse() {
    }
}
