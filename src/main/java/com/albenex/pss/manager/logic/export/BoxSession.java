/*
 * Opens an authenticated Box API connection for exports, keeps it alive, and tears it down on
 * close. startSession decrypts the stored Box app config, builds the SDK client and applies an
 * optional proxy. It then authenticates, optionally impersonates a user by email, and schedules a
 * token refresh that reschedules itself each time it runs. close and the refresh task share the
 * lock and the refreshTokenTask field, which signals that the session is still live.
 */
package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxConfig;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxUser;
import com.box.sdk.DeveloperEditionEntityType;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BoxSession  implements AutoCloseable {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    /**
     * Null until startSession runs and again after close; calling startSession while it is set
     * throws.
     */
    private BoxClient boxClient;
    /**
     * Holds the next scheduled refresh; close sets it to null so that any refresh still queued
     * does nothing.
     */
    private ScheduledFuture<?> refreshTokenTask;
    private final Object lock = new Object();

    public BoxSession(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (refreshTokenTask != null) {
                // cancel(false) leaves a running refresh alone. Because both sides take the lock,
                // a refresh that runs after this point sees null and neither refreshes nor
                // reschedules.
                refreshTokenTask.cancel(false);
                refreshTokenTask = null;
            }
            if (boxClient != null) {
                boxClient.revokeToken();
                boxClient = null;
            }
            LOG.info("Box session closed");
        }
    }

    public BoxClient startSession(ExportProfileBoxConfig config) throws IOException {
        if (boxClient != null) {
            throw new BoxExportException("Box Client already exists.");
        }
        // The config JSON may be stored with the enc1: prefix; decrypt returns an unprefixed value
        // unchanged.
        Reader reader = new StringReader(ExportCredentials.decrypt(logic.certificateLogic().getEncryptor(), config.boxConfigJson));
        BoxConfig boxConfig = BoxConfig.readFrom(reader);
        final int MAX_CACHE_ENTRIES = 100;
        IAccessTokenCache accessTokenCache = new InMemoryLRUAccessTokenCache(MAX_CACHE_ENTRIES);
        boxClient = new BoxSdkClient(new BoxDeveloperEditionAPIConnection(
                boxConfig.getEnterpriseId(), DeveloperEditionEntityType.ENTERPRISE, boxConfig, accessTokenCache
        ));
        if (StringUtil.isNotEmpty(config.boxProxyHost) && (config.boxProxyPort != null)) {
            useProxy(config.boxProxyHost, config.boxProxyPort);
        }
        boxClient.authenticate();
        if (StringUtil.isNotEmpty(config.boxEmail)) {
            impersonateUser(config.boxEmail);
        }
        // This schedule runs once; refreshToken schedules each next run itself and re-reads the
        // clamped interval every time.
        refreshTokenTask = logic.scheduleLongTask(() -> refreshToken(), tokenRefreshMinutes(), TimeUnit.MINUTES);
        LOG.info("Box session created");
        return boxClient;
    }

    private void refreshToken() {
        synchronized (lock) {
            if (refreshTokenTask != null) {
                try {
                    boxClient.refresh();
                    LOG.info("Box Api token has been refreshed");
                } finally {
                    refreshTokenTask = logic.scheduleLongTask(() -> refreshToken(), tokenRefreshMinutes(), TimeUnit.MINUTES);
                }
            }
        }
    }

    private int tokenRefreshMinutes() {
        // Clamps the configured interval to the range 1 to 59 minutes: 0 gives 1, 90 gives 59, and
        // 30 stays 30.
        return Math.max(1, Math.min(59, logic.getInitSettings().getBoxTokenRefreshMinutes()));
    }

    /**
     * An IllegalArgumentException from building the proxy address, such as an out-of-range port,
     * is rethrown as a BoxExportException.
     */
    private void useProxy(String host, Integer port) throws BoxExportException {
        if (boxClient != null) {
            try {
                boxClient.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            } catch (IllegalArgumentException e) {
                throw new BoxExportException("Invalid proxy settings", e);
            }
        }
    }

    private void impersonateUser(String emailAddress) throws BoxExportException {
        if (this.boxClient != null) {
            // Only the first user returned for the email is used, and finding no user throws.
            Iterable<BoxUser.Info> users = boxClient.getAllEnterpriseUsers(emailAddress);
            BoxUser.Info user = null;
            Iterator<BoxUser.Info> userIterator = users.iterator();
            if (userIterator.hasNext()){
                user = userIterator.next();
            }
            if (user == null) {
                throw new BoxExportException("Client Username could not be found");
            }
            boxClient.asUser(user.getID());
        }
    }
}
