package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.manager.model.vds.proxy.ProxyConsts;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * This server's connection, as a site, to its central server (set in the VDS settings): logs in
 * with the site credentials, keeps the session alive with a periodic synchronisation and sends
 * the site's requests (certificate signing, password changes, export outcomes). The connection
 * state is kept in a {@link VdsStatusMonitor} (SITE_CONNECTED while it works) and alert
 * listeners hear when it starts or stops working.
 * <p>
 * Guessed: the request paths under /vds/ (login/, exports/sync/, notify/ as the central
 * handlers in webserver.vds take them; csr/, users/password/, exports/status/ are not served by
 * them yet) and the form fields (PAYLOAD packed with
 * {@link Transport}, TRANSPORT_VERSION, in a multipart form) follow what VdsRequestHandler reads on the central side;
 * the names of the individual requests are not shown by the tree.
 */
public class VdsClient {
    private static final Log LOG = Log.makeLog();

    private static final long POLL_INTERVAL_MS = 10_000;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    /** How long a failed proxy answer stream waits before it is answered (longer than the proxy's idle close). */
    private static final Duration PROXY_RESEND_DELAY = Duration.ofSeconds(30);

    private final VdsStatusMonitor statusMonitor = new VdsStatusMonitor(VdsStatus.SERVER_DISABLED);
    private final CopyOnWriteArrayList<VdsClientAlertStatusListener> alertListeners = new CopyOnWriteArrayList<>();
    private final Transport transport = new Transport();
    private final Object lock = new Object();
    private final CookieManager cookieManager = new CookieManager();
    private Logic logic;
    private Thread thread;
    private HttpClient httpClient;
    private org.eclipse.jetty.client.HttpClient localProxyHttpClient;
    private volatile boolean shutdown;
    private volatile boolean loggedIn;
    private volatile boolean connectionOk;
    private volatile Date lastConnectedTime;
    private volatile boolean ivrConnect = true;
    private volatile boolean ivrReplicate = true;
    private volatile boolean resyncRequested;
    private volatile Integer pendingReplicationIdleSeq;

    public VdsClient() {
    }

    /**
     * Starts the connection thread once the rest of the server is up.
     */
    public synchronized void logicInitComplete(Logic logic) {
        this.logic = logic;
        if (thread == null && !shutdown) {
            thread = new Thread(this::run, "vds-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void shutdown() {
        shutdown = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (localProxyHttpClient != null) {
                try {
                    localProxyHttpClient.stop();
                } catch (Exception e) {
                    LOG.error(e, "Error stopping local proxy HTTP client");
                }
                localProxyHttpClient = null;
            }
        }
        statusMonitor.shutdown();
    }

    public Logic getLogic() {
        return logic;
    }

    /**
     * The HTTP client for proxying the central server's requests to this server's own private
     * endpoint; started on first use, stopped on shutdown.
     */
    public synchronized org.eclipse.jetty.client.HttpClient getLocalProxyHttpClient() {
        if (localProxyHttpClient == null) {
            org.eclipse.jetty.client.HttpClient c = new org.eclipse.jetty.client.HttpClient();
            c.setFollowRedirects(false);
            try {
                c.start();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start local proxy HTTP client", e);
            }
            localProxyHttpClient = c;
        }
        return localProxyHttpClient;
    }

    public VdsStatusMonitor getVdsStatusMonitor() {
        return statusMonitor;
    }

    public VdsStatusMonitor getStatusMonitor() {
        return statusMonitor;
    }

    public void addVdsListener(VdsListener listener) {
        statusMonitor.addListener(listener);
    }

    public void removeVdsListener(VdsListener listener) {
        statusMonitor.removeListener(listener);
    }

    /**
     * Adds a listener; it hears the current state at once.
     */
    public void addAlertListener(VdsClientAlertStatusListener listener) {
        alertListeners.addIfAbsent(listener);
        listener.vdsConnectionAlertState(connectionOk, lastConnectedTime);
    }

    public void removeAlertListener(VdsClientAlertStatusListener listener) {
        alertListeners.remove(listener);
    }

    /**
     * Whether IVR rules allow connecting to and replicating with the central server.
     */
    public void setIvrConnectPolicy(boolean connect, boolean replicate) {
        this.ivrConnect = connect;
        this.ivrReplicate = replicate;
        wakeUp();
    }

    /**
     * True while the central server waits for this site to report that replication is idle.
     */
    public boolean isAwaitingMetadataAndFootageReplicationIdle() {
        return pendingReplicationIdleSeq != null;
    }

    /**
     * The central server asks to be told once replication up to the sequence is idle.
     */
    public void requestReplicationIdle(Integer seq) {
        pendingReplicationIdleSeq = seq;
        wakeUp();
    }

    /**
     * Makes the next synchronisation a full one (or only logs in again when forceRelogin).
     */
    public void forceVaultResync(boolean forceRelogin) {
        resyncRequested = true;
        if (forceRelogin) {
            loggedIn = false;
        }
        wakeUp();
    }

    // ----------------------------------------------------------------------------------------
    // requests
    // ----------------------------------------------------------------------------------------

    public VdsResponse sendCsr(VdsSiteCsrAdto csr) throws InterruptedException {
        return request("csr/", csr);
    }

    public VdsResponse changeUserPassword(String username, String passwordHash, boolean temporaryPassword,
            AuditSession auditSession) {
        PasswordChange change = new PasswordChange();
        change.username = username;
        change.passwordHash = passwordHash;
        change.temporaryPassword = temporaryPassword;
        change.changedBy = auditSession == null ? null : auditSession.getUsername();
        try {
            return request("users/password/", change);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return VdsResponse.error("Interrupted");
        }
    }

    public void exportJobRetried(ExportJob job) {
        sendExportStatus(job, null, null);
    }

    public void exportJobFailed(ExportJob job, ExportFailReason reason, String message) {
        sendExportStatus(job, reason, message);
    }

    private void sendExportStatus(ExportJob job, ExportFailReason reason, String message) {
        ExportStatus s = new ExportStatus();
        s.signature = job.getSignature();
        s.state = job.getState() == null ? null : job.getState().name();
        s.failReason = reason;
        s.message = message;
        Thread t = new Thread(() -> {
            try {
                VdsResponse r = request("exports/status/", s);
                if (!r.isOk()) {
                    LOG.info("Central server did not take export status of %s: %s", s.signature, r);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "vds-export-status");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sends a request to the central server, logging in first when needed.
     */
    public VdsResponse request(String path, Object payload) throws InterruptedException {
        if (!connectionAllowed()) {
            return VdsResponse.error("Not connected to the central server");
        }
        try {
            if (!loggedIn) {
                login();
            }
            VdsResponse r = post(path, payload);
            if (r.isUnauthorised()) {
                loggedIn = false;
                login();
                r = post(path, payload);
            }
            return r;
        } catch (IOException e) {
            connectionFailed(e);
            return VdsResponse.error("Cannot reach central server: " + e.getMessage());
        }
    }

    /**
     * Streams the answers of proxied requests (the packets the site proxy manager writes into the
     * content) to the central server's site result endpoint, in the logged-in session. The answer
     * comes once the content has been closed and the central server has read all of it. A stream
     * that fails or is refused (the content is then failed too) is answered with an error only
     * after PROXY_RESEND_DELAY, as the caller sends its current content again once answered.
     */
    public VdsWebClient.FutureVdsResponse sendHttpProxyResponseData(AsyncRequestContent content) {
        CompletableFuture<VdsResponse> result = new CompletableFuture<>();
        try {
            if (!connectionAllowed() || !loggedIn) {
                throw new IOException("Not connected to the central server");
            }
            URI uri = logic.getSettings().vdsSettings().cvmConnectionConfig().getUri()
                    .resolve(ProxyConsts.SITE_PATH_PREFIX + "result");
            Request request = HttpUtil.getHttpClient().newRequest(uri)
                    .method(HttpMethod.POST)
                    .timeout(0, TimeUnit.SECONDS)
                    .idleTimeout(REQUEST_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
                    .headers(h -> h.put(HttpHeader.CONTENT_TYPE, "application/octet-stream"))
                    .body(content);
            for (java.net.HttpCookie cookie : cookieManager.getCookieStore().get(uri)) {
                request.cookie(HttpCookie.from(cookie));
            }
            request.send(res -> {
                if (res.isFailed()) {
                    LOG.info("Proxy answer stream to central server failed: %s", res.getFailure().toString());
                    completeLater(result, VdsResponse.error("Proxy answer stream failed: " + res.getFailure().getMessage()));
                    return;
                }
                int status = res.getResponse().getStatus();
                if (status == 401) {
                    loggedIn = false;
                    completeLater(result, VdsResponse.unauthorised());
                } else if (status / 100 != 2) {
                    completeLater(result, VdsResponse.error("HTTP " + status + " from central server"));
                } else {
                    result.complete(VdsResponse.success());
                }
            });
        } catch (Exception e) {
            content.fail(e);
            completeLater(result, VdsResponse.error("Cannot send proxy answers: " + e.getMessage()));
        }
        return new VdsWebClient.FutureVdsResponse(result);
    }

    private static void completeLater(CompletableFuture<VdsResponse> result, VdsResponse response) {
        CompletableFuture.delayedExecutor(PROXY_RESEND_DELAY.toMillis(), TimeUnit.MILLISECONDS)
                .execute(() -> result.complete(response));
    }

    // ----------------------------------------------------------------------------------------
    // connection
    // ----------------------------------------------------------------------------------------

    private boolean connectionAllowed() {
        Logic l = logic;
        return l != null && !shutdown && ivrConnect && l.getSettings().getVdsConnectToServer();
    }

    private void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void run() {
        while (!shutdown) {
            try {
                if (!connectionAllowed()) {
                    loggedIn = false;
                    statusMonitor.updateStatus(VdsStatus.SERVER_DISABLED);
                } else {
                    if (!loggedIn) {
                        statusMonitor.updateStatus(VdsStatus.SERVER_STARTING);
                        login();
                    }
                    synchronise();
                }
            } catch (IOException e) {
                connectionFailed(e);
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                LOG.error(t, "Error in connection to central server");
                connectionFailed(t);
            }
            synchronized (lock) {
                try {
                    lock.wait(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void login() throws IOException, InterruptedException {
        VdsSettings.VdsSiteConfig site = logic.getSettings().vdsSettings().getVdsSiteConfig();
        if (site == null || StringUtil.isEmpty(site.identifier)) {
            throw new IOException("No site identifier configured");
        }
        Login login = new Login();
        login.identifier = site.identifier;
        login.password = site.password;
        login.basestationRandomId = Basestation.LOCAL.getRandomId();
        login.basestationUuid = Basestation.LOCAL.getUuid();
        VdsResponse r = post("login/", login);
        if (!r.isOk()) {
            loggedIn = false;
            throw new IOException("Login refused: " + r.getStatusMessage());
        }
        loggedIn = true;
        LOG.info("Logged in to central server as %s", site.identifier);
    }

    /**
     * Keeps the session alive with an export synchronisation, after a forced resync on a fresh
     * session, and reports a pending replication idle sequence.
     */
    private void synchronise() throws IOException, InterruptedException {
        if (resyncRequested) {
            resyncRequested = false;
            loggedIn = false;
            login();
        }
        VdsResponse r = post("exports/sync/", new VdsSyncHandler.VdsExportSyncRequest(new ArrayList<>()));
        if (r.isUnauthorised()) {
            loggedIn = false;
            throw new IOException("Session at central server ended");
        }
        if (!r.isOk() && !r.isRateControl()) {
            throw new IOException("Synchronisation refused: " + r.getStatusMessage());
        }
        Integer seq = pendingReplicationIdleSeq;
        if (seq != null && ivrReplicate) {
            VdsSiteChangeNotifyHandler.ChangeNotification n = new VdsSiteChangeNotifyHandler.ChangeNotification();
            n.seq = seq;
            if (post("notify/", n).isOk() && seq.equals(pendingReplicationIdleSeq)) {
                pendingReplicationIdleSeq = null;
            }
        }
        connectionWorks();
    }

    private void connectionWorks() {
        lastConnectedTime = new Date();
        statusMonitor.updateStatus(VdsStatus.SITE_CONNECTED);
        if (!connectionOk) {
            connectionOk = true;
            fireAlert();
        }
    }

    private void connectionFailed(Throwable t) {
        LOG.info("Connection to central server failed: %s", t.getMessage());
        loggedIn = false;
        statusMonitor.error(VdsStatus.SERVER_ERROR, (VdsFailWarning) null);
        if (connectionOk) {
            connectionOk = false;
            fireAlert();
        }
    }

    private void fireAlert() {
        for (VdsClientAlertStatusListener l : alertListeners) {
            try {
                l.vdsConnectionAlertState(connectionOk, lastConnectedTime);
            } catch (Throwable t) {
                LOG.error(t, "Error notifying connection alert listener");
            }
        }
    }

    private synchronized HttpClient httpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .cookieHandler(cookieManager)
                    .connectTimeout(Duration.ofSeconds(20))
                    .build();
        }
        return httpClient;
    }

    /**
     * Posts the payload as a form to the central server and unpacks the answer.
     */
    private VdsResponse post(String path, Object payload) throws IOException, InterruptedException {
        URI base = logic.getSettings().vdsSettings().cvmConnectionConfig().getUri();
        Map<String, String> form = new LinkedHashMap<>();
        try {
            if (payload instanceof Transport.PackForTransport p) {
                p.packBeforeSending(transport, Transport.VERSION);
            }
            form.put("PAYLOAD", transport.pack(payload, Transport.VERSION));
        } catch (Transport.TransportException e) {
            throw new IOException("Cannot pack request", e);
        }
        form.put("TRANSPORT_VERSION", Integer.toString(Transport.VERSION));
        // the central's VdsRequestHandler takes a POST only as a multipart form
        String boundary = "pss-vds-" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
                .append(v == null ? "" : v).append("\r\n"));
        body.append("--").append(boundary).append("--\r\n");
        HttpRequest req = HttpRequest.newBuilder(base.resolve("/vds/" + path))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("X-PSS-Transport-Version", Integer.toString(Transport.VERSION))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> res = httpClient().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() == 401) {
            return VdsResponse.unauthorised();
        }
        if (res.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + res.statusCode() + " from central server");
        }
        try {
            VdsResponse r = transport.unpack(res.body(), VdsResponse.class, Transport.VERSION);
            if (r == null) {
                throw new IOException("Empty answer from central server");
            }
            r.unpackAfterReceiving(transport, Transport.VERSION);
            return r;
        } catch (Transport.TransportException e) {
            throw new IOException("Cannot unpack answer from central server", e);
        }
    }

    /** Request bodies. */
    public static class Login {
        public String identifier;
        public String password;
        public Integer basestationRandomId;
        public String basestationUuid;
    }

    public static class PasswordChange {
        public String username;
        public String passwordHash;
        public boolean temporaryPassword;
        public String changedBy;
    }

    public static class ExportStatus {
        public String signature;
        public String state;
        public ExportFailReason failReason;
        public String message;
    }
}
