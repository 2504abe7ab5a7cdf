/*
 * Handles the evidence ingestion service for the export profiles that use it. A two-thread
 * scheduled executor and a chunk upload scheduler are shared by every session; both are created on
 * first use and dropped in shutdown. Each public operation goes through call, which makes sure the
 * session holds a usable token, fetching one through the session's service if needed, and then
 * runs the operation. A failure that the service marks as retryable is run again on the executor
 * after a backoff. Sessions are built per export job, or per configuration test, from the
 * profile's settings, with its stored secrets decrypted by the certificate logic's encryptor.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.evidencecom.chunker.EvidenceComChunkUploadScheduler;
import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.EvidenceResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileBlockUploadResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCompletionRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileCreationRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileResponseDto;
import com.albenex.pss.manager.logic.evidencecom.dto.TokenRequestDto;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComException;
import com.albenex.pss.manager.logic.evidencecom.http.EvidenceComHttpClient;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Talks to the evidence ingestion service of the export profiles that use it: keeps each
 * session's access token fresh, runs the create/attach/write/complete calls and retries the ones
 * the service answers with rate limiting or a server error, with a growing pause.
 */
public class EvidenceComLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /**
     * The pause is MIN_BACKOFF_SECS plus 3 seconds per retry already made, capped at
     * MAX_BACKOFF_SECS.
     */
    static final long MAX_BACKOFF_SECS = 120;
    static final long MIN_BACKOFF_SECS = 5;
    /**
     * A retry is scheduled only while retries is below this, so counts 0 to 9 get one; the longest
     * pause is then 5 + 9×3 = 32 s, below the cap. A caller that starts above 0 gets fewer
     * retries.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * Both are null until first use and again after shutdown; every access goes through methods
     * synchronized on this object.
     */
    private ScheduledExecutorService clientExecutor;
    private EvidenceComChunkUploadScheduler chunkScheduler;

    public EvidenceComLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** True if any visible export profile sends to the service. */
    public boolean isConfigured() {
        // Runs a database query on each call; nothing is cached.
        return !getExportProfiles().isEmpty();
    }

    List<ExportProfile> getExportProfiles() {
        // The read-only context is closed by try-with-resources once the list has been fetched.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.EVIDENCE_COM, true);
        }
    }

    /**
     * Only forces creation of the two shared objects; calling it again creates nothing new,
     * because both getters reuse existing instances.
     */
    public synchronized void initialise() {
        LOG.info("Initialising EvidenceComLogic");
        getExecutor();
        getChunkScheduler();
    }

    /** The scheduler that writes the files' blocks, started on first use. */
    public synchronized EvidenceComChunkUploadScheduler getChunkScheduler() {
        if (chunkScheduler == null) {
            // The concurrency limits are read from the init settings only when the scheduler is
            // created; a change in them takes effect after shutdown and re-creation.
            chunkScheduler = new EvidenceComChunkUploadScheduler(logic, getInitSettings().getEvidenceComMaxConcurrentUploadJobs(),
                    getInitSettings().getEvidenceComMaxConcurrentUploadChunks());
            // Started before it is returned, so every caller gets a running scheduler.
            chunkScheduler.run();
        }
        return chunkScheduler;
    }

    private synchronized ScheduledExecutorService getExecutor() {
        if (clientExecutor == null) {
            ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("evidencecom_client", false);
            // Every session's retries share these two threads; a scheduled task only re-enters
            // call, which sends its request asynchronously.
            clientExecutor = Executors.newScheduledThreadPool(2, new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
        }
        return clientExecutor;
    }

    public synchronized void shutdown() {
        LOG.info("Shutting down EvidenceComLogic");
        if (clientExecutor != null) {
            // shutdownNow drops retries that are still waiting, so their result handlers never
            // run; a later retry would create a new executor through getExecutor.
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        if (chunkScheduler != null) {
            chunkScheduler.shutdown();
            chunkScheduler = null;
        }
    }

    public void createEvidence(EvidenceComSession session, EvidenceCreationRequestDto request, int retries,
                               ResultHandler<EvidenceResponseDto> result) {
        // The lambda captures the request, so each retry resends the same object; retries is the
        // count to start from, 0 for a first attempt.
        call("CreateEvidence", session, retries,
                handler -> session.getService().createEvidence(session, request, handler), result);
    }

    public void completeEvidence(EvidenceComSession session, String evidenceId, EvidenceCompletionRequestDto request,
                                 int retries, ResultHandler<EvidenceResponseDto> result) {
        call("CompleteEvidence", session, retries,
                handler -> session.getService().completeEvidence(session, evidenceId, request, handler), result);
    }

    public void createFile(EvidenceComSession session, String evidenceId, FileCreationRequestDto request, int retries,
                           ResultHandler<FileResponseDto> result) {
        call("CreateFile", session, retries,
                handler -> session.getService().createFile(session, evidenceId, request, handler), result);
    }

    public void completeFile(EvidenceComSession session, String evidenceId, String fileId, FileCompletionRequestDto request,
                             int retries, ResultHandler<FileResponseDto> result) {
        call("CompleteFile", session, retries,
                handler -> session.getService().completeFile(session, evidenceId, fileId, request, handler), result);
    }

    /**
     * Each block is a separate call, so every block is retried on its own.
     */
    public void uploadChunk(EvidenceComSession session, String evidenceId, ChunkUploadDto request, int retries,
                            ResultHandler<FileBlockUploadResponseDto> result) {
        call("UploadChunk", session, retries,
                handler -> session.getService().uploadChunk(session, evidenceId, request, handler), result);
    }

    public void getUser(EvidenceComSession session, String badgeNumber, int retries, ResultHandler<UserInfoDto> result) {
        call("GetUser", session, retries, handler -> session.getService().getUser(session, badgeNumber, handler), result);
    }

    /**
     * Makes sure the session has a token, runs the call and hands its result on; a retryable
     * failure is run again after a pause, up to MAX_RETRIES times, with a fresh token check each
     * time. Every path ends in exactly one call of the result handler.
     */
    private <T> void call(String name, EvidenceComSession session, int retries,
                          Consumer<ResultHandler<T>> operation, ResultHandler<T> result) {
        try {
            // A thrown exception is caught by the outer handler only when ensureToken throws
            // before it goes asynchronous, for example from getService or requestToken.
            ensureToken(session, tokenRes -> {
                // A token failure is reported at once and is never retried, even when the service
                // error would be retryable.
                if (tokenRes.failed()) {
                    LOG.warn("%s FAILED while fetching token for session %s : %s", name, session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                try {
                    // The operation receives a handler that reports success and decides, on
                    // failure, between a retry and giving up.
                    operation.accept(res -> {
                        if (res.succeeded()) {
                            result.handle(res);
                        } else if (res.cause() instanceof EvidenceComException e && e.shouldRetry() && retries < MAX_RETRIES) {
                            // For example, a third attempt fails with retries = 2: the pause is
                            // min(120, 5 + 6) = 11 seconds.
                            long delay = calcBackoffSeconds(retries);
                            LOG.info("Will retry %s in %s seconds, for session %s after error: %s", name, delay, session, e.getMessage());
                            try {
                                // The retry goes back through call, so the token is checked again
                                // and may be renewed before the resend, and the count goes up by
                                // one.
                                getExecutor().schedule(() -> call(name, session, retries + 1, operation, result), delay, TimeUnit.SECONDS);
                            } catch (Throwable t) {
                                // Scheduling can throw, for instance RejectedExecutionException
                                // from an executor that has been shut down; that is reported as
                                // the call's failure.
                                result.handle(AsyncResult.failedResult(t));
                            }
                        } else {
                            // Reached when the error is not an EvidenceComException, does not ask
                            // for a retry, or the retries are used up; the cause may be null, so
                            // the message is guarded.
                            LOG.warn("%s FAILED for session %s : %s", name, session, res.cause() != null ? res.cause().getMessage() : "");
                            result.handle(res);
                        }
                    });
                } catch (Throwable e) {
                    // Catches an operation that throws synchronously instead of reporting through
                    // its handler.
                    LOG.warn("%s FAILED for session %s : %s", name, session, e.getMessage());
                    result.handle(AsyncResult.failedResult(e));
                }
            });
        } catch (Throwable e) {
            LOG.warn("%s FAILED for session %s : %s", name, session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    long calcBackoffSeconds(int retries) {
        // For example, retries = 0 gives 5 s, 10 gives 35 s and 40 or more gives the 120 s cap.
        return Math.min(MAX_BACKOFF_SECS, MIN_BACKOFF_SECS + (retries * 3L));
    }

    /**
     * Requests a new token unless the session's one has more than the configured minimum time
     * left.
     */
    void ensureToken(EvidenceComSession session, ResultHandler<Void> result) {
        // With a fresh enough token, the handler runs at once on the caller's thread and no
        // request is sent.
        if (session.hasTokenFor(getInitSettings().getEvidenceComTokenMinExpiryWindowSecs())) {
            result.handle(AsyncResult.succeededResult());
            return;
        }
        // The token is requested with the client id and decrypted secret that were stored in the
        // session when it was made.
        session.getService().requestToken(new TokenRequestDto(session.getClientId(), session.getClientSecret()), res -> {
            if (res.failed()) {
                result.handle(AsyncResult.failedResult(res.cause()));
            } else if (res.result() == null || StringUtil.isEmpty(res.result().access_token)) {
                result.handle(AsyncResult.failedResult(new IOException("No access token in token response")));
            } else {
                // The token is stored only after the checks, so a failed or empty reply never
                // replaces it.
                session.setToken(res.result());
                result.handle(AsyncResult.succeededResult());
            }
        });
    }

    /**
     * A session on the profile's service for the export job (null when testing): its own client
     * when the profile uses a client certificate, else the shared one.
     */
    EvidenceComSession createSession(ExportJob exportJob, ExportProfileEvidenceComConfig config) throws Exception {
        // The client secret may be empty; host, client id and agency id may not.
        if (StringUtil.isEmpty(config.host) || StringUtil.isEmpty(config.clientId) || StringUtil.isEmpty(config.agencyId)) {
            throw new IllegalArgumentException("Incomplete evidence service configuration");
        }
        // An empty stored secret becomes "" without decrypting; any other value is decrypted with
        // the certificate logic's encryptor.
        String secret = StringUtil.isEmpty(config.clientSecret) ? "" : logic.certificateLogic().getEncryptor().decrypt(config.clientSecret);
        EvidenceComHttpClient client;
        // The client certificate is used only when TLS is on and a certificate is stored;
        // otherwise the shared client from HttpUtil is used.
        if (config.tlsEnabled && StringUtil.isNotEmpty(config.clientCertificate)) {
            client = new EvidenceComHttpClient(createClientCertificateHttpClient(config), config.host, true);
        } else {
            client = new EvidenceComHttpClient(HttpUtil.getHttpClient(), config.host, false);
        }
        // Whether requests are logged comes from the init settings, not from the profile.
        EvidenceComServiceImpl service = new EvidenceComServiceImpl(client, config.agencyId, getInitSettings().getEvidenceComRequestDebugEnabled());
        return new EvidenceComSession(service, exportJob, config.clientId, secret);
    }

    /** An HTTP client that presents the profile's client certificate (PKCS#12, stored encrypted). */
    private HttpClient createClientCertificateHttpClient(ExportProfileEvidenceComConfig config) throws Exception {
        // The stored certificate is encrypted text; once decrypted it is base64 of the PKCS#12
        // bytes.
        byte[] certBytes = StringUtil.base64toByteArray(logic.certificateLogic().getEncryptor().decrypt(config.clientCertificate));
        // The same password opens the key store and its keys; with none stored, an empty password
        // is used.
        char[] password = StringUtil.isEmpty(config.clientCertPassword) ? new char[0]
                : logic.certificateLogic().getEncryptor().decrypt(config.clientCertPassword).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A wrong password or corrupt certificate throws here, and the exception leaves
        // createSession unchanged.
        keyStore.load(new ByteArrayInputStream(certBytes), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory(kmf.getKeyManagers(), null, false);
        ClientConnector connector = new ClientConnector();
        connector.setSslContextFactory(sslContextFactory);
        // A new client is made per session with this connector, so only this session presents the
        // certificate.
        HttpClient httpClient = new HttpClient(new org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP(connector));
        httpClient.setIdleTimeout(HttpUtil.CLIENT_IDLE_TIMEOUT);
        // Started here because a Jetty client must be started before it can send requests.
        httpClient.start();
        return httpClient;
    }

    /**
     * Tests a profile's configuration by asking the service for an access token with it.
     */
    public TestResponseAdto testConfiguration(ExportProfile profile) {
        // Guards against profiles of another service type and against profiles with no
        // configuration of this kind.
        if (profile.getOffsiteServiceType() != OffsiteServiceType.EVIDENCE_COM || profile.asEvidenceComConfig() == null) {
            return new TestResponseAdto(false, "Profile is not an evidence service profile");
        }
        LOG.info("Testing evidence service configuration for profile %s", profile);
        EvidenceComSession session = null;
        try {
            // No export job exists for a test, so the session gets null.
            session = createSession(null, profile.asEvidenceComConfig());
            CompletableFuture<Void> future = new CompletableFuture<>();
            ensureToken(session, res -> {
                if (res.failed()) {
                    future.completeExceptionally(res.cause());
                } else {
                    future.complete(null);
                }
            });
            // Blocks the calling thread, with no timeout, until the token request answers.
            future.get();
            return new TestResponseAdto(true, null);
        } catch (Throwable e) {
            // future.get wraps a token failure in an ExecutionException, so the inner cause is
            // used to make the message meaningful.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.warn("Evidence service configuration test FAILED: %s", cause.getMessage());
            return new TestResponseAdto(false, cause.getMessage());
        } finally {
            // The test session is closed on success and on failure alike; an error while closing
            // is only logged and does not change the result returned.
            if (session != null) {
                try {
                    session.close();
                } catch (IOException e) {
                    LOG.error(e, "Error closing test session");
                }
            }
        }
    }
}
