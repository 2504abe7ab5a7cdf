package com.albenex.pss.manager.logic.download;

/**
 * A download terminated listener that does nothing, for downloads nobody waits on.
 */
public class NoopDownloadTerminatedListener implements DownloadImpl.DownloadTerminatedListener {

    @Override
    public void downloadTerminated(DownloadImpl download) {
    }
}
