package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;

/**
 * Streams a locked file store directory to the client as a zip (optionally AES encrypted). The
 * name its callers use for {@link StreamingZipOutput}.
 */
public class DirectoryStreamingZipOutput extends StreamingZipOutput {

    public DirectoryStreamingZipOutput(LockedFileStoreDir dir, String password, boolean includeDirs) {
        super(dir, password, includeDirs);
    }
}
