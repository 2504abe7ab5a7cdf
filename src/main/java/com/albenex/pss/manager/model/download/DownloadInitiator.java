package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadImpl;

/**
 * The party that started a download and is told when it ends (the listener the download classes of this
 * package hand to DownloadImpl). Sources that must be asked to send the file add their request method (e.g.
 * ExternalAgentDownload.ExternalAgentDownloadListener).
 */
public interface DownloadInitiator extends DownloadImpl.DownloadTerminatedListener {
}
