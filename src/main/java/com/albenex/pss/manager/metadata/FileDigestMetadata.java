package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.FileDigest;

/**
 * A digest of one asset file of a multi-file video, as replicated: the same data as a video
 * file's digest ({@link VideoFileDigestMetadata}).
 */
public class FileDigestMetadata extends VideoFileDigestMetadata {

    protected FileDigestMetadata() {
    }

    public FileDigestMetadata(FileDigest digest) {
        super(digest);
    }
}
