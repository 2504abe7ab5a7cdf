package com.albenex.pss.manager.model;

/**
 * Thrown when a file has been deleted (or lost its file space) while it was being worked on.
 */
public class FileDeletedException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileDeletedException() {
        super("File has been deleted");
    }
}
