package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.FileDigest;

import java.util.ArrayList;
import java.util.List;

/**
 * One file of a video stored as a directory (multi-file video), as replicated: its name in the
 * directory, its size and its digests.
 */
public class AssetFileMetadata {

    private String name;
    private long size;
    private List<FileDigestMetadata> digests = new ArrayList<>();

    protected AssetFileMetadata() {
    }

    public AssetFileMetadata(AssetFile file) {
        this.name = file.getName();
        this.size = file.getSize();
        if (file.getDigests() != null) {
            for (FileDigest digest : file.getDigests()) {
                digests.add(new FileDigestMetadata(digest));
            }
        }
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public List<FileDigestMetadata> getDigests() {
        return digests;
    }
}
