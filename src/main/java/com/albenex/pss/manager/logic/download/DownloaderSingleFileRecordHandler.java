package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.download.DownloadTaskDto;

/**
 * Record handler of a download into one file.
 */
public interface DownloaderSingleFileRecordHandler extends DownloaderFileRecordHandler {

    DownloadTaskDto getDownloadTask();
}
