package com.albenex.pss.importer.model;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectType;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A temporary directory in an import-temp file space where files wait to be imported, with the
 * space reserved for them. It lives in memory only (it is no database row), so it has no id and
 * no stored object type.
 */
public class ImportTemp implements FileSpaceObject {

    private final String path;
    private FileSpace fileSpace;
    private Long size;

    /**
     * @param path - directory path relative to the file space root
     */
    public ImportTemp(String path) {
        this.path = path;
    }

    /**
     * The directory's absolute path; the space must have been reserved first.
     */
    public Path getTempPath() {
        if (fileSpace == null) {
            throw new IllegalStateException("import temp " + path + " has no file space");
        }
        return Paths.get(fileSpace.getPath()).resolve(path);
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @Override
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    @Override
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.IMPORT_TEMP;
    }

    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    public boolean isStoredAsDirectory() {
        return true;
    }

    @Override
    public FileSpaceObjectType getFileSpaceObjectType() {
        return null;
    }

    @Override
    public boolean isFileSpaceObjectComplete() {
        return false;
    }

    @Override
    public String toString() {
        return "ImportTemp{" + path + ", " + size + " bytes}";
    }
}
