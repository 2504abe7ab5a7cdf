package com.albenex.pss.importer;

import java.util.List;

/**
 * A client's request to upload files of an import in chunks: for each file its id, name, size,
 * last-modified time (ms since the epoch) and whole-file checksum ("algorithm:hex").
 */
public class AssetImportChunkedRequestAdto {

    public List<FileAdto> files;

    /**
     * One file to upload.
     */
    public static class FileAdto {
        public String id;
        public String name;
        public String checksum;
        public long size;
        public Long lastModified;
    }
}
