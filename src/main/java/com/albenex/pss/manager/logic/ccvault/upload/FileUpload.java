package com.albenex.pss.manager.logic.ccvault.upload;

import java.util.List;

/**
 * The version 1 vault's answer to an upload request: the chunks to send the one file of the
 * request in.
 */
public class FileUpload {
    public String fileName;
    public List<Chunk> chunks;
    /** The upload's path at the vault host, under which it is completed and verified. */
    public String path;

    public FileUpload() {
    }
}
