package com.albenex.pss.manager.logic.ccvault.monitor;

/**
 * Upload stages; determineCurrentStatus treats Done as finished, Error as failed and every other
 * constant as busy.
 */
public enum CCVaultUploadStage {
    Ready,
    UploadRequest,
    UploadRequestRetry,
    UploadRequestRetryWait,
    UploadRequestWait,
    AccessToken,
    AccessTokenWait,
    Uploading,
    UploadingWait,
    Completing,
    CompletingRetry,
    CompletingRetryWait,
    CompletingWait,
    Verifying,
    VerifyingRetry,
    VerifyingRetryWait,
    VerifyingWait,
    Done,
    Error,
    Request,
    RequestRetry,
    RequestRetryWait,
    RequestWait
}
