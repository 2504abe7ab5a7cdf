package com.albenex.pss.manager.logic.ccvault.manifest;

/**
 * A file of an upload manifest: its name, size in bytes and hash.
 */
public class File {
    public String name;
    public long size;
    public Hash hash;

    public File() {
    }
}
