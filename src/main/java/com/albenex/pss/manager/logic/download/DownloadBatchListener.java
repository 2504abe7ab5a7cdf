package com.albenex.pss.manager.logic.download;

/**
 * Told when a device's download batch changes state, for example when its last download has
 * finished. Called on the download manager's executor.
 */
public interface DownloadBatchListener {

    void batchStateChanged();
}
