package com.albenex.pss.manager.logic.ccvault2.request;

import java.util.List;

/**
 * The upload request of the version 2 modes (the vault's server mode and the evidence service): the
 * recording group the files belong to and each file with its name, size and SHA-256, without
 * chunks; the answer gives each file's chunks (the version 2 upload answer and the evidence
 * service's upload links, both per file).
 */
public class FileUploadRequest {
    public String groupId;
    public List<FileData> files;

    public FileUploadRequest() {
    }
}
