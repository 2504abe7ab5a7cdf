package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.Call;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * A call offered by a CRS host, with the client of that host: its media can be downloaded, and the
 * host can be told the outcome of its import (third-party flag value 1 done, 2 failed).
 */
public interface CRSPollerDownloadFile {
    Call getCall();

    CRSClient getCrsClient();

    /** Downloads the call's media and metadata into the directory; true if all of it arrived. */
    CompletableFuture<Boolean> download(Path targetDir);

    /** Sets the call's third-party flag to the value; true if the host accepted it. */
    CompletableFuture<Boolean> markAsImported(int flagValue);
}
