/*
 * Represents a zip archive as a directory-like container node, and through the parent recursion in
 * AssetResource every descendant node also reports being inside a zip.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.logic.PssFileType;

import java.nio.file.Path;

/**
 * Primarily exists to simplify handling of zip files in an import.
 */
public class AssetZip extends AssetResource {

    /**
     * Archive file location, kept separately from the node path passed to the superclass.
     */
    private final Path pathToZipFile;

    public AssetZip(AssetResource parent, Path pathToZipFile, Path path, String filename) {
        super(parent, path, filename, PssFileType.UNKNOWN, true, true, null);
        this.pathToZipFile = pathToZipFile;
    }

    @Override
    public boolean isInZipContainer() {
        return true;
    }

    public Path getPathToZipFile() {
        return pathToZipFile;
    }
}
