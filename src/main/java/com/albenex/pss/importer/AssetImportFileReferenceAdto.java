package com.albenex.pss.importer;

/**
 * Web API JSON of a file imported by reference (left where it is): its path, the signature of an
 * earlier import it came from (for a recovery) and where it was moved to since.
 */
public class AssetImportFileReferenceAdto {
    public String path;
    public String importJobSignature;
    public String movedToPath;
}
