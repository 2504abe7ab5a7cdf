package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.util.Collections;
import java.util.List;

/**
 * A stored object whose content lives in a file space: a file, or a directory of files, at a path
 * relative to the file space root, with the number of bytes allocated to it there.
 */
public interface FileSpaceObject {

    Long getId();

    /**
     * The path relative to the root of the file space.
     */
    String getPath();

    /**
     * The bytes allocated in the file space, or null if nothing has been allocated yet.
     */
    Long getSize();

    /**
     * The allocated size, with null counted as zero.
     */
    default long safeGetSize() {
        Long size = getSize();
        return size == null ? 0 : size;
    }

    FileSpace getFileSpace();

    Filesystem.FileSpaceCategory getFileSpaceCategory();

    void setFileSpaceAllocation(FileSpace fileSpace, Long size);

    boolean isStoredAsDirectory();

    FileSpaceObjectType getFileSpaceObjectType();

    /**
     * True once the content has been completely written.
     */
    boolean isFileSpaceObjectComplete();

    /**
     * True when the object records the files inside its directory, so that a move can check them.
     */
    default boolean hasDirectoryEntries() {
        return false;
    }

    /**
     * The files recorded inside the object's directory; null when none are recorded.
     */
    default List<FileSpaceObjectSubFile> getDirectoryEntries() {
        return hasDirectoryEntries() ? Collections.emptyList() : null;
    }
}
