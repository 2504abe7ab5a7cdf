package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.ReplicationState;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.VdsStatusMonitor;
import com.albenex.pss.manager.model.vds.proxy.ProxyConsts;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.manager.webserver.vds.VdsEventResponseHandler;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.manager.webserver.vds.VdsSiteChangeNotifyHandler;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.json.Transport;

import java.io.File;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * This server's connection, as a site, to its central server (set in the VDS settings): logs in
 * with the site credentials and the configuration versions it holds, keeps the session alive with
 * a periodic synchronisation (telling the central server when its metadata changed), sends the
 * site's requests (certificate signing, password changes, export outcomes) and takes the
 * requests the central server queues for it (configuration, platform changes, exports). The
 * connection state is kept in a {@link VdsStatusMonitor} (SITE_CONNECTED while it works) and
 * alert listeners hear when it starts or stops working.
 * <p>
 * The form fields (PAYLOAD packed with {@link Transport}, TRANSPORT_VERSION, in a multipart form)
 * follow what VdsRequestHandler reads on the central side; the names of the individual requests
 * are those the central handlers in webserver.vds take.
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
    private final Object loginLock = new Object();
    private final CookieManager cookieManager = new CookieManager();
    private final ExecutorService eventExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vds-client-request");
        t.setDaemon(true);
        return t;
    });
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
            Thread events = new Thread(this::takeEvents, "vds-client-events");
            events.setDaemon(true);
            events.start();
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
        eventExecutor.shutdownNow();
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
        change.auditSession = new AuditSessionMetadata(auditSession);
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
        return request(path, payload, null);
    }

    private VdsResponse request(String path, Object payload, File file) throws InterruptedException {
        if (!connectionAllowed()) {
            return VdsResponse.error("Not connected to the central server");
        }
        try {
            if (!loggedIn) {
                login();
            }
            VdsResponse r = post(path, payload, file);
            if (r.isUnauthorised()) {
                loggedIn = false;
                login();
                r = post(path, payload, file);
            }
            return r;
        } catch (IOException e) {
            connectionFailed(e);
            return VdsResponse.error("Cannot reach central server: " + e.getMessage());
        }
    }

    /**
     * Fetches the file of a device image replicated from the central server into the target file.
     */
    public VdsResponse downloadDeviceImage(String imageId, File target) throws InterruptedException {
        if (!connectionAllowed()) {
            return VdsResponse.error("Not connected to the central server");
        }
        try {
            if (!loggedIn) {
                login();
            }
            HttpRequest req = HttpRequest.newBuilder(logic.getSettings().vdsSettings().cvmConnectionConfig().getUri()
                            .resolve("/vds/" + VdsSyncHandler.IMAGES + imageId))
                    .header("X-PSS-Transport-Version", Integer.toString(Transport.VERSION))
                    .GET().build();
            HttpResponse<java.nio.file.Path> res = httpClient().send(req, HttpResponse.BodyHandlers.ofFile(target.toPath()));
            if (res.statusCode() == 401) {
                loggedIn = false;
                login();
                res = httpClient().send(req, HttpResponse.BodyHandlers.ofFile(target.toPath()));
            }
            if (res.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + res.statusCode() + " from central server");
            }
            if (res.headers().firstValue("Content-Type").orElse("").startsWith("application/octet-stream")) {
                return VdsResponse.success();
            }
            // an answer in place of the file
            VdsResponse r = transport.unpack(java.nio.file.Files.readString(target.toPath()), VdsResponse.class, Transport.VERSION);
            if (r == null) {
                throw new IOException("Empty answer from central server");
            }
            r.unpackAfterReceiving(transport, Transport.VERSION);
            return r.isOk() ? VdsResponse.error("No image file in the answer") : r;
        } catch (IOException | Transport.TransportException e) {
            return VdsResponse.error("Cannot fetch image " + imageId + " from central server: " + e.getMessage());
        }
    }

    /**
     * Uploads a file of the result of the central server's export with that signature.
     */
    public VdsResponse uploadExportFile(String exportSignature, File file) throws InterruptedException {
        VdsExportHandler.ExportMessage message = new VdsExportHandler.ExportMessage();
        message.vaultSignature = exportSignature;
        return request("exports/upload/", message, file);
    }

    /**
     * Tells the central server the state its export with that signature reached here; COMPLETE
     * once all its files are uploaded.
     */
    public VdsResponse reportExportState(String exportSignature, VdsSiteExport.VdsSiteExportState state, String message)
            throws InterruptedException {
        VdsExportHandler.ExportMessage report = new VdsExportHandler.ExportMessage();
        report.vaultSignature = exportSignature;
        report.siteExportSignature = exportSignature;
        report.state = state;
        report.message = message;
        return request("exports/state/", report);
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
    // the central server's requests
    // ----------------------------------------------------------------------------------------

    /**
     * While logged in, collects the requests the central server queued for this site and answers
     * each one once it has been dealt with. The central server sends one configuration chunk at a
     * time, so they are applied in order.
     */
    private void takeEvents() {
        while (!shutdown) {
            try {
                if (!loggedIn || !connectionAllowed()) {
                    synchronized (lock) {
                        lock.wait(1000);
                    }
                    continue;
                }
                VdsResponse r = post("events/", null);
                if (r.isUnauthorised()) {
                    loggedIn = false;
                    continue;
                }
                if (!r.isOk()) {
                    throw new IOException("Events refused: " + r.getStatusMessage());
                }
                VdsEventResponseHandler.EventList list = r.getPayload(VdsEventResponseHandler.EventList.class);
                if (list != null && list.events != null) {
                    for (VdsEventResponseHandler.EventMessage event : list.events) {
                        eventExecutor.execute(() -> answer(event));
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                LOG.info("Taking requests from central server failed: %s", t.toString());
                synchronized (lock) {
                    try {
                        lock.wait(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    private void answer(VdsEventResponseHandler.EventMessage event) {
        VdsEventResponseHandler.EventAnswer answer = new VdsEventResponseHandler.EventAnswer();
        answer.eventId = event.eventId;
        try {
            switch (event.type) {
                case CONFIGURATION -> logic.replicationLogic().importConfigurationMetadata(
                        transport.unpack(event.payload, ConfigurationMetadata.class, Transport.VERSION),
                        this::applyPlatformChangeRequest, ReplicationLogic.ImportMode.CVM_REPLICATION);
                case PLATFORM_CHANGE_REQUEST -> applyPlatformChangeRequest(
                        transport.unpack(event.payload, PlatformChangeRequestSubmission.class, Transport.VERSION), null);
                case EXPORT_REQUEST -> startExport(transport.unpack(event.payload, ExportRequest.class, Transport.VERSION));
                case UPDATE_DEVICE -> updateDevice(transport.unpack(event.payload, VdsClientSession.SiteDeviceUpdate.class, Transport.VERSION));
                case UPDATE_DOCK_CONTROLLER -> updateDockController(
                        transport.unpack(event.payload, VdsClientSession.SiteDockControllerUpdate.class, Transport.VERSION));
                default -> throw new UnsupportedOperationException("This site does not take " + event.type + " requests");
            }
            answer.ok = true;
        } catch (Throwable t) {
            LOG.error(t, "Request %s %s from central server failed", event.type, event.eventId);
            answer.message = t.getMessage() == null ? t.toString() : t.getMessage();
        }
        try {
            VdsResponse r = post("events/response/", answer);
            if (!r.isOk()) {
                LOG.info("Central server did not take the answer to %s %s: %s", event.type, event.eventId, r);
            }
        } catch (IOException | InterruptedException e) {
            LOG.info("Cannot answer %s %s: %s", event.type, event.eventId, e.toString());
        }
    }

    /**
     * Starts the export the central server asks for: a job of the upload profile of its type,
     * carrying the central export's signature, of the video it names (by URN, else by id) for a
     * footage upload. A job of that signature that already failed or was cancelled is run again.
     */
    private void startExport(ExportRequest request) {
        ExportProfileType type = request.getExportProfileType();
        if (type == null || !type.getRequiresUpload() || request.getVaultExportSignature() == null) {
            throw new IllegalArgumentException("This site does not make " + type + " exports");
        }
        ExportJob existing = logic.exportLogic().getJobBySignature(request.getVaultExportSignature());
        if (existing != null) {
            logic.exportLogic().retryExportJob(existing, AuditSession.SYSTEM, true);
            return;
        }
        ExportProfile profile;
        VideoFile video = null;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            profile = ctxt.db.exportProfiles.getForType(type);
            if (type == ExportProfileType.FOOTAGE_UPLOAD) {
                VdsVideoFileShim shim = request.getClips().isEmpty() ? null : request.getClips().get(0).getVideo();
                if (shim != null) {
                    video = shim.getUrn() != null ? ctxt.db.videoFiles.getByUrn(shim.getUrn()) : ctxt.db.videoFiles.get(shim.getId());
                }
                if (video == null) {
                    throw new IllegalArgumentException("No video " + shim + " at this site");
                }
            }
        }
        if (profile == null) {
            throw new IllegalStateException("No " + type + " export profile");
        }
        ExportJob job = new ExportJob(profile, null, request.getDescription(), request.getCreatedBy(), null, null);
        job.setSignature(request.getVaultExportSignature());
        job.setVideoFile(video);
        LOG.info("Central server asks for %s export %s", type, job.getSignature());
        logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);
    }

    /**
     * The central server's view of a device this site reported (estate replication): elsewhere,
     * forgotten, force unassigned, its notes or service-required status.
     */
    private void updateDevice(VdsClientSession.SiteDeviceUpdate u) {
        DeviceController dc = logic.deviceLogic().findDeviceController(u.did);
        if (dc == null) {
            throw new IllegalArgumentException("No device " + u.did + " at this site");
        }
        dc.handleCvmPushedStateUpdate(u.elsewhere, u.forgottenTime, u.forceUnassignTime, u.notes, u.notesChangedTime,
                u.serviceRequired, u.serviceRequiredStatusChangedTime);
    }

    /** The central server's view of a dock controller this site reported: elsewhere or forgotten. */
    private void updateDockController(VdsClientSession.SiteDockControllerUpdate u) {
        DockControllerController dcc = logic.dockControllerLogic().findDockController(u.did);
        if (dcc == null) {
            throw new IllegalArgumentException("No dock controller " + u.did + " at this site");
        }
        dcc.handleCvmPushedStateUpdate(u.elsewhere, u.forgetTime);
    }

    /**
     * Applies a platform change request from the central server on this platform; it runs in the
     * background, and one that cannot be started fails here.
     */
    private void applyPlatformChangeRequest(PlatformChangeRequestSubmission submission, String userName) {
        if (submission == null || submission.request == null) {
            throw new IllegalArgumentException("Platform change request without a request");
        }
        LOG.info("Applying platform change request (%s) from central server", submission.submissionContext);
        PlatformChangeReportAdto refused = logic.platformLogic().submitChangeRequest(submission.request, AuditSession.SYSTEM);
        if (refused != null) {
            throw new IllegalStateException(refused.resultMessage);
        }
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
                    logic.vdsLogic().stopEstateReplication();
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
        synchronized (loginLock) {
            if (loggedIn) {
                // another thread has just logged in
                return;
            }
            VdsSettings.VdsSiteConfig site = logic.getSettings().vdsSettings().getVdsSiteConfig();
            if (site == null || StringUtil.isEmpty(site.identifier)) {
                throw new IOException("No site identifier configured");
            }
            Login login = new Login();
            login.identifier = site.identifier;
            login.password = site.password;
            login.basestationRandomId = Basestation.LOCAL.getRandomId();
            login.basestationUuid = Basestation.LOCAL.getUuid();
            login.configVersions = logic.replicationLogic().getCurrentConfigurationMetadata();
            login.configVersions.platformInfo = PlatformInfo.get();
            VdsResponse r = post("login/", login);
            if (!r.isOk()) {
                loggedIn = false;
                throw new IOException("Login refused: " + r.getStatusMessage());
            }
            loggedIn = true;
            LOG.info("Logged in to central server as %s", site.identifier);
            if (logic.getInitSettings().getReplicateEstateState()) {
                // the new session at the central server holds none of this site's estate yet
                logic.vdsLogic().stopEstateReplication();
                logic.vdsLogic().startEstateReplication();
            }
        }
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
        ReplicationState replication = logic.replicationLogic().getReplicationState();
        long change = replication.getChangeNumber();
        if (ivrReplicate && replication.isChangePending()
                && post("notify/", new VdsSiteChangeNotifyHandler.ChangeNotification()).isOk()) {
            synchronized (replication.getMutex()) {
                if (change == replication.getChangeNumber()) {
                    replication.changeTaken();
                }
            }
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
        logic.deviceLogic().images().fetchPendingFromCvm();
        logic.vdsLogic().sendEstateState(this);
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
        return post(path, payload, null);
    }

    /**
     * Posts the payload as a form to the central server, with the file as its FILE part when one
     * is given, and unpacks the answer.
     */
    private VdsResponse post(String path, Object payload, File file) throws IOException, InterruptedException {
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
        HttpRequest.BodyPublisher content;
        if (file == null) {
            body.append("--").append(boundary).append("--\r\n");
            content = HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8);
        } else {
            body.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"FILE\"; filename=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Type: application/octet-stream\r\n\r\n");
            content = HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8),
                    HttpRequest.BodyPublishers.ofFile(file.toPath()),
                    HttpRequest.BodyPublishers.ofString("\r\n--" + boundary + "--\r\n", StandardCharsets.UTF_8));
        }
        HttpRequest.Builder req = HttpRequest.newBuilder(base.resolve("/vds/" + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("X-PSS-Transport-Version", Integer.toString(Transport.VERSION))
                .POST(content);
        if (file == null) {
            // a file takes as long as it takes
            req.timeout(REQUEST_TIMEOUT);
        }
        HttpResponse<String> res = httpClient().send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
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
        /** The configuration this site holds, from which the central server replicates what differs. */
        public ConfigurationVersionMetadata configVersions;
    }

    public static class PasswordChange {
        public String username;
        public String passwordHash;
        public boolean temporaryPassword;
        /** Who changed it, for the central server's audit. */
        public AuditSessionMetadata auditSession;
    }

    public static class ExportStatus {
        public String signature;
        public String state;
        public ExportFailReason failReason;
        public String message;
    }
}
