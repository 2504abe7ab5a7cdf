package com.albenex.pss.manager.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when directories the server needs have insecure or unusable permissions that were not
 * fixed. It lists every such directory.
 */
public class DirectoryPermissionException extends Exception {
    private static final long serialVersionUID = 1L;

    private final List<File> directories;

    public DirectoryPermissionException(List<File> directories) {
        super("Bad permissions on directories: " + directories);
        this.directories = Collections.unmodifiableList(new ArrayList<>(directories));
    }

    public List<File> getDirectories() {
        return directories;
    }
}
