/*
 * Binds one queued call to the client of the CRS host that offered it; CRSLogic compares that
 * client by identity to drop queued calls when it stops the client. Each async method hands
 * blocking work to that client's executor and returns a future at once.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.Call;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * A call of a CRS host whose downloads and flag updates run on that host's client thread, one at
 * a time.
 */
public class CRSPollerDownloadFileImpl implements CRSPollerDownloadFile {
    private final Call call;
    private final CRSClient crsClient;

    public CRSPollerDownloadFileImpl(Call call, CRSClient crsClient) {
        this.call = call;
        this.crsClient = crsClient;
    }

    @Override
    public Call getCall() {
        return call;
    }

    @Override
    public CRSClient getCrsClient() {
        return crsClient;
    }

    @Override
    public CompletableFuture<Boolean> download(Path targetDir) {
        // The future holds what downloadRecordings returns; an exception it throws completes the
        // future exceptionally instead of reaching the caller.
        return CompletableFuture.supplyAsync(() -> crsClient.downloadRecordings(call, targetDir), crsClient.getExecutor());
    }

    @Override
    public CompletableFuture<Boolean> markAsImported(int flagValue) {
        // The value goes to the host unchanged: 1 for done, 2 for failed.
        return CompletableFuture.supplyAsync(() -> crsClient.updateThirdPartyFlag(call, flagValue), crsClient.getExecutor());
    }

    @Override
    public String toString() {
        return "CRSPollerDownloadFile [callId=" + call.callId + "]";
    }
}
