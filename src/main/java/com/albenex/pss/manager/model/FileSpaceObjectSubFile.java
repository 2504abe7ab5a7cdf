package com.albenex.pss.manager.model;

/**
 * One file inside a file space object that is stored as a directory, as recorded in the database.
 */
public interface FileSpaceObjectSubFile {

    /**
     * The file name within the directory.
     */
    String getName();

    long getSize();

    boolean isContentOkay();
}
