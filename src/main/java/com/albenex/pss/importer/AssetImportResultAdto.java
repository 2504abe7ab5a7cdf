package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportMediaFile;

/**
 * Web API JSON of one file of an import: its path in the import, its state and why it failed.
 */
public class AssetImportResultAdto {
    public String path;
    public ImportMediaFile.ImportMediaFileState state;
    public String reason;

    public AssetImportResultAdto() {
    }

    public AssetImportResultAdto(ImportMediaFile file) {
        this.path = file.getPath();
        this.state = file.getState();
        this.reason = file.getErrorMessage();
    }
}
