package com.albenex.pss.importer;

/**
 * Web API JSON answering an import start: the id the uploads and the run request refer to.
 */
public class AssetImportResponseAdto {
    public String id;

    public AssetImportResponseAdto() {
    }

    public AssetImportResponseAdto(String id) {
        this.id = id;
    }
}
