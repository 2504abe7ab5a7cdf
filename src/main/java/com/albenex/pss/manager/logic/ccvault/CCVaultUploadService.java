package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.logic.ccvault.service.UploadService;
import com.albenex.pss.manager.logic.ccvault.service.UploadServiceImpl;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpMethod;

/**
 * The upload of files to the vault, in four steps: request the upload (the vault answers with the
 * chunks to send and the upload's path), send each chunk, complete the upload and verify it. Each
 * step reports once through its handler.
 *
 * The vault requests carry the access token of the token manager; a refused token (401) is dropped
 * and the request retried with a new one. Timeouts, connection failures and server errors the
 * helper wants retried are retried after the helper's backoff (in seconds) on the service
 * manager's executor: up to MAX_RETRIES times, server errors of the requests that count them apart
 * up to MAX_SERVER_ERROR_RETRIES times. Terminal failures, other refusals and abandoned uploads
 * fail at once, as does everything once the helper reports a shutdown.
 *
 * The paths are "incidents/{incidentId}/uploads", then "{path}/complete" and "{path}/verify" under
 * the path the vault gave, relative to the vault host.
 */
public class CCVaultUploadService {
    private static final Log LOG = Log.makeLog();

    static final int MAX_RETRIES = 8;
    static final int MAX_SERVER_ERROR_RETRIES = 3;

    /** The vault's answer to a verification: whether it holds the whole upload. */
    public static class Verification {
        public boolean verified;
    }

    /** Runs a step again with the given counts. */
    @FunctionalInterface
    private interface Attempt {
        void run(int retryCount, long lastBackoff, int serverErrorCount);
    }

    private final CCVaultHelper helper;
    private final CCVaultTokenManager tokenManager;
    private final Gson gson = new GsonBuilder().create();

    public CCVaultUploadService(CCVaultHelper helper, CCVaultTokenManager tokenManager) {
        this.helper = helper;
        this.tokenManager = tokenManager;
    }

    /**
     * Asks the vault to take the upload the metadata describes, for the incident.
     *
     * @param retryCount       attempts retried so far (0 for the first call)
     * @param lastBackoff      the previous backoff in seconds (0 for the first call)
     * @param serverErrorCount attempts retried after server errors so far (0 for the first call)
     * @param result           the vault's answer (the JSON of the files and chunks to send)
     */
    public void requestUpload(String incidentId, CCVaultUploadMetadata metadata, CCVaultServiceManager service, int retryCount,
            long lastBackoff, CCVaultController controller, int serverErrorCount, ResultHandler<String> result) {
        String json;
        try {
            json = gson.toJson(metadata.request != null ? metadata.request : metadata.filesRequest);
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }
        vaultRequest(service, HttpMethod.POST, "incidents/" + incidentId + "/uploads", json, res -> {
            if (res.failed()) {
                retryOrFail(res.cause(), service, "upload request", retryCount, lastBackoff, serverErrorCount, true, controller, result,
                        (r, b, s) -> requestUpload(incidentId, metadata, service, r, b, controller, s, result));
                return;
            }
            result.handle(AsyncResult.succeededResult(res.result().response));
        });
    }

    /**
     * Sends one chunk to where the vault said, reading its bytes afresh from the provider on every
     * attempt.
     *
     * @param aborter given the request in flight so it can be abandoned; may be null
     */
    public void uploadChunk(CCVaultServiceManager service, Chunk chunk, CCVaultLogic.ChunkProvider chunkProvider, int retryCount,
            long lastBackoff, CCVaultController controller, RequestAborter aborter, ResultHandler<Void> result) {
        UploadService uploadService;
        try {
            uploadService = new UploadServiceImpl(vaultClient(service));
        } catch (Exception e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }
        helper.logConnect();
        uploadService.uploadFileChunk(chunk, chunkProvider, aborter, res -> {
            helper.logDisconnect();
            if (res.failed()) {
                retryOrFail(res.cause(), service, "chunk upload", retryCount, lastBackoff, 0, false, controller, result,
                        (r, b, s) -> uploadChunk(service, chunk, chunkProvider, r, b, controller, aborter, result));
                return;
            }
            result.handle(AsyncResult.succeededResult());
        });
    }

    /**
     * Tells the vault that all chunks of the upload at the path were sent.
     *
     * @param checksum the checksums the mode sends with the completion; null for none
     */
    public void completeUpload(String path, UploadCompletionChecksum checksum, CCVaultServiceManager service, int retryCount,
            long lastBackoff, CCVaultController controller, int serverErrorCount, ResultHandler<Void> result) {
        vaultRequest(service, HttpMethod.POST, path + "/complete", checksum == null ? null : gson.toJson(checksum), res -> {
            if (res.failed()) {
                retryOrFail(res.cause(), service, "upload completion", retryCount, lastBackoff, serverErrorCount, true, controller, result,
                        (r, b, s) -> completeUpload(path, checksum, service, r, b, controller, s, result));
                return;
            }
            result.handle(AsyncResult.succeededResult());
        });
    }

    /**
     * Asks the vault whether it holds the whole upload at the path (against the checksums, when
     * given).
     */
    public void verifyUpload(String path, UploadCompletionChecksum checksum, CCVaultServiceManager service, int retryCount,
            long lastBackoff, CCVaultController controller, ResultHandler<Verification> result) {
        vaultRequest(service, HttpMethod.POST, path + "/verify", checksum == null ? null : gson.toJson(checksum), res -> {
            if (res.failed()) {
                retryOrFail(res.cause(), service, "upload verification", retryCount, lastBackoff, 0, false, controller, result,
                        (r, b, s) -> verifyUpload(path, checksum, service, r, b, controller, result));
                return;
            }
            Verification verification;
            try {
                verification = gson.fromJson(res.result().response, Verification.class);
                if (verification == null) {
                    throw new IllegalStateException("Empty verification answer for " + path);
                }
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
                return;
            }
            result.handle(AsyncResult.succeededResult(verification));
        });
    }

    /** A client of the vault host over the service manager's HTTP client and executor. */
    private CCVaultHttpClient vaultClient(CCVaultServiceManager service) {
        if (service.httpClient == null) {
            throw new IllegalStateException("The vault service manager has been shut down");
        }
        return new CCVaultHttpClient(service.httpClient, helper.getVaultHost(), service.executor);
    }

    /** Sends a JSON request (no body when null) to the vault host with the current access token. */
    private void vaultRequest(CCVaultServiceManager service, HttpMethod method, String path, String json,
            ResultHandler<VaultResponse> result) {
        tokenManager.getAccessToken(service, tokenResult -> {
            if (tokenResult.failed()) {
                result.handle(AsyncResult.failedResult(tokenResult.cause()));
                return;
            }
            OAuthAccessToken token = tokenResult.result();
            CCVaultHttpClient client;
            try {
                client = vaultClient(service);
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
                return;
            }
            helper.logConnect();
            client.clientRequest(method, path, json, token, res -> {
                helper.logDisconnect();
                if (res.failed() && isRefusedToken(res.cause())) {
                    tokenManager.invalidate(token);
                }
                result.handle(res);
            });
        });
    }

    private static boolean isRefusedToken(Throwable cause) {
        return cause instanceof HttpException http && !(cause instanceof TerminalException) && http.getStatusCode() == 401;
    }

    /**
     * Whether a failure is worth another attempt: timeouts and connection failures, a refused token
     * (a new one is fetched), and server errors the helper wants retried.
     */
    static boolean isWorthRetrying(CCVaultHelper helper, Throwable cause) {
        if (cause instanceof TerminalException) {
            return false;
        }
        if (cause instanceof WithBackoff) {
            return true;
        }
        if (cause instanceof HttpException http) {
            int status = http.getStatusCode();
            return status == 401 || (status >= 500 && helper.retryOnServerExceptions(status));
        }
        return cause instanceof IOException;
    }

    private static boolean isServerError(Throwable cause) {
        return cause instanceof HttpException http && !(cause instanceof WithBackoff) && !(cause instanceof TerminalException)
                && http.getStatusCode() >= 500;
    }

    /**
     * Schedules the attempt again after the next backoff when the failure is worth it and the
     * attempts allowed are not used up; otherwise fails the result with the cause.
     */
    private <T> void retryOrFail(Throwable cause, CCVaultServiceManager service, String taskName, int retryCount, long lastBackoff,
            int serverErrorCount, boolean countServerErrors, CCVaultController controller, ResultHandler<T> result, Attempt attempt) {
        if (helper.shutdownCheck(controller, result)) {
            return;
        }
        boolean serverError = countServerErrors && isServerError(cause);
        boolean attemptsLeft = serverError ? serverErrorCount < MAX_SERVER_ERROR_RETRIES : retryCount < MAX_RETRIES;
        if (!attemptsLeft || !isWorthRetrying(helper, cause)) {
            LOG.info("Vault %s failed: %s", taskName, cause == null ? null : cause.getMessage());
            result.handle(AsyncResult.failedResult(cause));
            return;
        }

        long backoff = helper.backoff(lastBackoff, taskName);
        int nextRetryCount = serverError ? retryCount : retryCount + 1;
        int nextServerErrorCount = serverError ? serverErrorCount + 1 : serverErrorCount;
        LOG.info("Vault %s failed (%s); retrying in %d s", taskName, cause.getMessage(), backoff);
        try {
            service.executor.schedule(() -> attempt.run(nextRetryCount, backoff, nextServerErrorCount), backoff, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            result.handle(AsyncResult.failedResult(cause));
        }
    }
}
