/*
 * Models a directory node in the import tree, named by its last path element with any trailing
 * slash removed.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.logic.PssFileType;

import java.nio.file.Path;

public class AssetDir extends AssetResource {

    public AssetDir(AssetResource parent, Path path) {
        super(parent, path, path.getFileName().toString().replaceAll("/$", ""), PssFileType.UNKNOWN, true, true, null);
    }
}
