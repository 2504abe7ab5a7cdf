package com.albenex.pss.manager.logic.download;

/**
 * What a download's record handler keeps of a suspended download (its media file record and
 * reserved space), so it can be restored, or released when the download is given up.
 */
public interface DownloaderMothballedFileRecord {

    /**
     * Gives up the kept record: frees its reserved space and any partly written data.
     */
    void release();
}
