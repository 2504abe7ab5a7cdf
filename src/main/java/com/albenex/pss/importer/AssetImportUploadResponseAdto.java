package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;

/**
 * Web API JSON answering an upload: the import's state and, when it failed, why.
 */
public class AssetImportUploadResponseAdto {
    public ImportJob.ImportJobState state;
    public String reason;

    public AssetImportUploadResponseAdto() {
    }

    public AssetImportUploadResponseAdto(ImportJob.ImportJobState state, String reason) {
        this.state = state;
        this.reason = reason;
    }
}
