package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultMonitor;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads what the vault keeps for the connection from its Command Central service, with the access
 * token of the token manager. A failure worth retrying (as the upload service judges it) is tried
 * again on the executor after the helper's backoff (in seconds), until the backoff would pass
 * MAX_BACKOFF_SECS; a refused token is dropped first so that the retry fetches a new one.
 */
public class CCVaultSyncService {
    private static final Log LOG = Log.makeLog();

    static final long MAX_BACKOFF_SECS = 300;

    private final CCVaultHelper helper;
    private final CCVaultTokenManager tokenManager;
    private final CCVaultMonitor monitor;
    private final ScheduledExecutorService executor;

    /**
     * @param monitor  told when a sync starts; null for none
     * @param executor runs the retries
     */
    public CCVaultSyncService(CCVaultHelper helper, CCVaultTokenManager tokenManager, CCVaultMonitor monitor,
            ScheduledExecutorService executor) {
        this.helper = helper;
        this.tokenManager = tokenManager;
        this.monitor = monitor;
        this.executor = executor;
    }

    /**
     * Fetches the tags the agency has defined; the result has the vault's JSON of them. A
     * successful fetch is recorded as the tags' sync time.
     *
     * @param lastBackoff the previous backoff in seconds (0 for the first call)
     */
    public void getTags(CCVaultServiceManager service, long lastBackoff, CCVaultController controller, ResultHandler<JsonElement> result) {
        if (monitor != null) {
            monitor.busy(CCVaultServiceType.TAGS);
        }
        tokenManager.getAccessToken(service, tokenResult -> {
            if (tokenResult.failed()) {
                retryOrFail(tokenResult.cause(), service, lastBackoff, controller, result);
                return;
            }
            OAuthAccessToken token = tokenResult.result();
            CommandCentralService commandCentral;
            try {
                commandCentral = service.commandCentralService();
            } catch (Exception e) {
                result.handle(AsyncResult.failedResult(e));
                return;
            }
            helper.logConnect();
            commandCentral.getTags(token, res -> {
                helper.logDisconnect();
                if (res.failed()) {
                    if (res.cause() instanceof HttpException http && http.getStatusCode() == 401) {
                        tokenManager.invalidate(token);
                    }
                    retryOrFail(res.cause(), service, lastBackoff, controller, result);
                    return;
                }
                JsonElement tags;
                try {
                    tags = JsonParser.parseString(res.result());
                } catch (Exception e) {
                    result.handle(AsyncResult.failedResult(e));
                    return;
                }
                helper.updateSyncStatus(CCVaultServiceType.TAGS);
                result.handle(AsyncResult.succeededResult(tags));
            });
        });
    }

    private void retryOrFail(Throwable cause, CCVaultServiceManager service, long lastBackoff, CCVaultController controller,
            ResultHandler<JsonElement> result) {
        if (helper.shutdownCheck(controller, result)) {
            return;
        }
        long backoff = CCVaultUploadService.isWorthRetrying(helper, cause) ? helper.backoff(lastBackoff, "tags") : -1;
        if (backoff < 0 || backoff > MAX_BACKOFF_SECS) {
            LOG.info("Vault tags sync failed: %s", cause == null ? null : cause.getMessage());
            result.handle(AsyncResult.failedResult(cause));
            return;
        }
        LOG.info("Vault tags sync failed (%s); retrying in %d s", cause.getMessage(), backoff);
        try {
            executor.schedule(() -> getTags(service, backoff, controller, result), backoff, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            result.handle(AsyncResult.failedResult(cause));
        }
    }
}
