/*
 * Mutable holder pairing a used byte count with a maximum byte count, printable through toString
 * for logging.
 */
package com.albenex.pss.manager.logic.filestore;

public class FileStorageBytes
{
    public long usedBytes;
    public long maxBytes;

    @Override
    public String toString()
    {
        return "FileStorageBytes{"
                + "usedBytes=" + usedBytes
                + ", maxBytes=" + maxBytes
                + '}';
    }
}
