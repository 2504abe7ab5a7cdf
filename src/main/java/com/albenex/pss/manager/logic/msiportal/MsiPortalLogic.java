/*
 * Fetches JSON documents from the configured portal. Each fetch first gets a bearer token with an
 * OAuth client-credentials POST, then GETs the URL with that token and parses the body with Gson.
 * initialise makes a single background thread and, when the portal is configured, reads the
 * metadata from the settings' endpoint on it. shutdown stops that thread; both are synchronized on
 * the instance. No token is kept between calls, so every fetch makes two requests.
 */
package com.albenex.pss.manager.logic.msiportal;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.msiportal.MsiPortalMetadataAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.Fields;

/**
 * The server's client of the MSI portal configured in the settings: it signs in with the OAuth
 * client credentials, reads the portal metadata once the server has started and tells the
 * listeners, and fetches other portal documents (such as the analytics configuration) for the
 * logic that needs them.
 */
public class MsiPortalLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** How long one portal request may take. */
    private static final long REQUEST_TIMEOUT_SECS = 30;

    private final Gson gson = new Gson();
    /**
     * Set by initialise and cleared by shutdown; null before the first initialise and after
     * shutdown.
     */
    private ExecutorService executor;

    /** The token endpoint's answer. */
    private static class TokenResponse {
        @SerializedName("access_token")
        String accessToken;
    }

    public MsiPortalLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** Reads the portal metadata in the background when the portal is configured. */
    public synchronized void initialise() {
        // Created before the configuration check, so an executor exists after initialise even when
        // no task is queued.
        executor = Executors.newSingleThreadExecutor(new ThreadUtil.NamedThreadFactory(
                new ThreadUtil.FixedThreadNamer("msi_portal", false), true, 0));
        MsiPortalSettings settings = getSettings().get().getMsiPortalSettings();
        if (!isConfigured(settings)) {
            return;
        }
        // The task uses the settings read above, not settings changed later.
        executor.execute(() -> {
            try {
                MsiPortalMetadataAdto metadata = fetch(settings.endpoint, MsiPortalMetadataAdto.class);
                if (metadata != null) {
                    // Only a parsed, non-null document is announced; any failure is logged here,
                    // since nothing waits on this task.
                    listeners.fireMsiPortalConfigurationUpdated(metadata);
                }
            } catch (Throwable e) {
                LOG.error(e, "Could not read the MSI portal metadata");
            }
        });
    }

    /**
     * A client secret is not required; fetch sends an empty one when it is null.
     */
    static boolean isConfigured(MsiPortalSettings settings) {
        return settings != null && StringUtil.isNotEmpty(settings.endpoint) && StringUtil.isNotEmpty(settings.tokenEndpoint)
                && StringUtil.isNotEmpty(settings.clientId);
    }

    /**
     * Signs in to the portal and reads the JSON document at the URL; null when the portal is not
     * configured. Blocks for up to two request timeouts.
     */
    public <T> T fetch(String url, Class<T> type) throws IOException {
        MsiPortalSettings settings = getSettings().get().getMsiPortalSettings();
        if (!isConfigured(settings) || StringUtil.isEmpty(url)) {
            return null;
        }
        // Read on every call, so the flag takes effect without restarting the executor.
        boolean debug = getInitSettings().getMsiPortalRequestDebugEnabled();
        try {
            Fields fields = new Fields();
            fields.add("grant_type", "client_credentials");
            fields.add("client_id", settings.clientId);
            fields.add("client_secret", settings.clientSecret == null ? "" : settings.clientSecret);
            ContentResponse tokenResponse = HttpUtil.getHttpClient().POST(settings.tokenEndpoint)
                    .body(new FormRequestContent(fields))
                    .timeout(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .send();
            // Integer division accepts the whole 2xx range: 204 / 100 is 2 and passes, 302 / 100
            // is 3 and fails.
            if (tokenResponse.getStatus() / 100 != 2) {
                throw new IOException("MSI portal token request failed: " + tokenResponse.getStatus());
            }
            TokenResponse token = gson.fromJson(tokenResponse.getContentAsString(), TokenResponse.class);
            if (token == null || StringUtil.isEmpty(token.accessToken)) {
                throw new IOException("MSI portal token response has no access token");
            }
            // The token is used for this one request only and then dropped.
            ContentResponse response = HttpUtil.getHttpClient().newRequest(url)
                    .headers(h -> h.put(HttpHeader.AUTHORIZATION, "Bearer " + token.accessToken))
                    .timeout(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
                    .send();
            if (debug) {
                LOG.info("MSI portal GET %s: %s %s", url, response.getStatus(), response.getContentAsString());
            }
            if (response.getStatus() / 100 != 2) {
                throw new IOException("MSI portal request " + url + " failed: " + response.getStatus());
            }
            // Gson gives null for an empty body, so callers must handle null even when the portal
            // is configured.
            return gson.fromJson(response.getContentAsString(), type);
        } catch (IOException e) {
            // Rethrown unchanged so the general clause below does not wrap an IOException a second
            // time.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so the calling
            // thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted reading " + url, e);
        } catch (Exception e) {
            // Jetty's timeout and execution errors and Gson's parse errors all reach the caller as
            // one IOException type.
            throw new IOException("Error reading " + url + ": " + e.getMessage(), e);
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            // Interrupts a running metadata read; its send then fails and the task logs the error.
            executor.shutdownNow();
            executor = null;
        }
    }
}
