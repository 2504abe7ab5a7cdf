package com.albenex.pss.manager.model.filesystem;

/**
 * Thrown when the file spaces of a category have no room for the bytes asked for.
 */
public class FilesystemFull extends Exception {
    private static final long serialVersionUID = 1L;

    private final Filesystem.FileSpaceCategory category;
    private final long bytesRequired;

    public FilesystemFull(Filesystem.FileSpaceCategory category, long bytesRequired) {
        super("No space in " + category + " file space for " + bytesRequired + " bytes");
        this.category = category;
        this.bytesRequired = bytesRequired;
    }

    public Filesystem.FileSpaceCategory getCategory() {
        return category;
    }

    public long getBytesRequired() {
        return bytesRequired;
    }
}
