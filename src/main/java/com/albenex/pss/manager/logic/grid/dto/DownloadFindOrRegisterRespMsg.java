package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.download.DownloadTaskDto;

/**
 * The core's answer to DOWNLOAD_REGISTER: whether the request is known and active, and the
 * download task the worker's pipe is to run.
 */
public class DownloadFindOrRegisterRespMsg extends GridMsgWithId {
    public String requestId;
    public long pipeId;
    public boolean found;
    public DownloadTaskDto task;
}
