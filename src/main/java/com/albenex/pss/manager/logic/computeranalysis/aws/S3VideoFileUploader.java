package com.albenex.pss.manager.logic.computeranalysis.aws;

import software.amazon.awssdk.transfer.s3.model.Upload;

/**
 * Uploads one video of an analysis job to the input bucket; the transfer in progress is kept in
 * {@link #upload} so it can be tracked and cancelled.
 */
public abstract class S3VideoFileUploader implements Runnable {
    protected volatile Upload upload;
}
