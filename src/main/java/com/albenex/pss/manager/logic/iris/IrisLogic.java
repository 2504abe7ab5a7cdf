package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The command and control integration, built only when iris.enabled is set. It logs in to the
 * API endpoint of the init settings with the configured user, password and domain, and logs in
 * again every iris.token.refresh.mins minutes to keep its session token fresh; a failed login is
 * retried on the next round.
 *
 * The login is a JSON POST of username, password and domain to
 * "{endpoint}/login" that answers with a JSON object holding the token as "token".
 */
public class IrisLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private ScheduledExecutorService executor;
    private HttpClient httpClient;
    private volatile String token;

    public IrisLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public synchronized void initialise() {
        InitSettings settings = getInitSettings();
        if (StringUtil.isEmpty(settings.getIrisApiEndpoint())) {
            LOG.warn("Iris is enabled but no API endpoint is set");
            return;
        }
        LOG.info("Initialising IrisLogic for %s", settings.getIrisApiEndpoint());
        httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("iris_client", false);
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
        long refreshMins = Math.max(1, settings.getIrisTokenRefreshMins());
        executor.scheduleWithFixedDelay(this::login, 0, refreshMins, TimeUnit.MINUTES);
    }

    public synchronized void shutdown() {
        LOG.info("Shutting down IrisLogic");
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        httpClient = null;
        token = null;
    }

    /** The current session token, or null when not logged in. */
    public String getToken() {
        return token;
    }

    public boolean isLoggedIn() {
        return token != null;
    }

    /** Minimum seconds between two location updates of one device. */
    public int getLocationMinUpdateSecs() {
        return getInitSettings().getIrisLocationMinUpdateSecs();
    }

    void login() {
        HttpClient client = httpClient;
        if (client == null) {
            return;
        }
        InitSettings settings = getInitSettings();
        try {
            JsonObject body = new JsonObject();
            body.addProperty("username", settings.getIrisLoginUsername());
            body.addProperty("password", settings.getIrisLoginPassword());
            body.addProperty("domain", settings.getIrisLoginDomain());
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint(settings.getIrisApiEndpoint(), "login")))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                LOG.warn("Iris login failed with HTTP status %s", response.statusCode());
                token = null;
                return;
            }
            JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
            token = result.has("token") && !result.get("token").isJsonNull() ? result.get("token").getAsString() : null;
            if (token == null) {
                LOG.warn("Iris login answered without a token");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Iris login failed: %s", e.getMessage());
            token = null;
        }
    }

    static String endpoint(String base, String path) {
        return base.endsWith("/") ? base + path : base + "/" + path;
    }
}
