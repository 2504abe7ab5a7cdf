package com.albenex.pss.manager.logic.ccvault2.request;

import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;

import java.util.List;

/**
 * One file of an upload as the vault describes it: its name and size and the chunks to send it
 * in.
 */
public class FileData {
    public String name;
    public long fileSize;
    public List<Chunk> chunks;
    /** The SHA-256 of the file's content, set once it is known (for the completion checksum). */
    public Hash hash;

    public FileData() {
    }
}
