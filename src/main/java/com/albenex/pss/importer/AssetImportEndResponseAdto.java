package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Web API JSON answering an import run: the import job's signature and state, why it failed, and
 * the result of each file.
 */
public class AssetImportEndResponseAdto {
    public String signature;
    public ImportJob.ImportJobState state;
    public String reason;
    public List<AssetImportResultAdto> results = new ArrayList<>();

    public AssetImportEndResponseAdto() {
    }

    public AssetImportEndResponseAdto(ImportJob job) {
        this.signature = job.getSignature();
        this.state = job.getState();
        this.reason = job.getErrorMessage();
        if (job.getMediaFiles() != null) {
            for (ImportMediaFile f : job.getMediaFiles()) {
                results.add(new AssetImportResultAdto(f));
            }
        }
    }
}
