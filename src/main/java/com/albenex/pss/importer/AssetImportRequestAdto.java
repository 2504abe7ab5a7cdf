package com.albenex.pss.importer;

import java.util.List;

/**
 * Web API JSON starting an asset import: the import profile to use and, for an upload, the names
 * of the files that will be uploaded, or, for a direct import, the folder the server reads.
 */
public class AssetImportRequestAdto {
    public String profileName;
    public List<String> files;
    public String importDir;
}
