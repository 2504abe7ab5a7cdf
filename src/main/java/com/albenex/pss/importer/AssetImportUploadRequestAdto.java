package com.albenex.pss.importer;

import java.util.Map;

/**
 * Web API JSON of an upload to (or the run request of) a started import: the import id and, for
 * uploads, the files' modification times (epoch ms) by upload name.
 */
public class AssetImportUploadRequestAdto {
    public String id;
    public Map<String, Long> lastModifiedMap;

    public AssetImportUploadRequestAdto() {
    }

    public AssetImportUploadRequestAdto(String id) {
        this.id = id;
    }
}
