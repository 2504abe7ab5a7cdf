/*
 * Wraps Auror REST endpoints as asynchronous calls that report through ResultHandler callbacks.
 * Each request method checks the shutdown flag and logs when debug is on. It then sends the
 * request through AurorHttpClient with headers holding the subscription key and the cached access
 * token. A matching handler parses the JSON body with Gson. The token is guarded by a one-permit
 * semaphore: getAccessToken takes the permit, and acquireAccessToken reuses a valid token or
 * fetches a new one, retrying on the executor when the failure allows it and releasing the permit
 * when it finishes. Because headers() reads the token directly, a token must be held before any
 * request method is called.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.CheckClientAuthenticationResponseDto;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.logic.auror.http.AurorException;
import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.logic.auror.http.AurorResponse;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import jakarta.ws.rs.core.UriBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

public class AurorServiceImpl implements AurorService {
    private static final Log LOG = Log.makeLog();

    // Maybe move this down into a more static environment where config files etc can determine
    private final boolean DEBUG;

    private final TokenService tokenService;
    private final ScheduledExecutorService clientExecutor;
    private final AurorHttpClient client;

    private final ExportProfileAurorConfig config;
    private final Gson gson;

    /**
     * The caller holding the single permit owns the token refresh. acquireAccessToken releases it
     * on success, on failure and on shutdown.
     */
    private final Semaphore accessTokenLock = new Semaphore(1);
    /**
     * The cached token is cleared while a refresh is running and replaced only by a successful
     * fetch.
     */
    private OAuthAccessToken accessToken;
    /**
     * Once this is set, request methods fail at once and waits for the token lock stop.
     */
    private boolean shutdown;

    public AurorServiceImpl(TokenService tokenService,
                            AurorHttpClient client,
                            ScheduledExecutorService clientExecutor,
                            ExportProfileAurorConfig config,
                            boolean debug) {

        this.tokenService = tokenService;
        this.client = client;
        this.clientExecutor = clientExecutor;
        this.config = config;

        DEBUG = debug;

        this.gson = MetadataGsonBuilder.createSimpleGson();
    }

    @Override
    public void shutdown() {
        shutdown = true;
        // The released permit lets a caller waiting in getAccessToken acquire it, see the flag and
        // pass a permit on through the release after its loop.
        accessTokenLock.release();
    }

    /**
     * A fresh header set is built for each request. accessToken must be non-null here, because its
     * token is read without a check.
     */
    public HttpFields.Mutable headers() {
        HttpFields.Mutable headers = HttpFields.build();
        headers.add("subscription-key", config.subscriptionKey);
        headers.add("Authorization", "Bearer " + accessToken.getToken());
        return headers;
    }

    /**
     * Waits for the access token lock, then makes sure a valid access token is held.
     */
    @Override
    public void getAccessToken(long backoffTime, ResultHandler<Void> result) {
        try {
            do {
                // Polling in one-second steps means shutdown is noticed within about a second,
                // even while another caller holds the permit.
                if (accessTokenLock.tryAcquire(1, TimeUnit.SECONDS)) {
                    if (shutdown) {
                        break;
                    }
                    // Ownership of the permit passes to acquireAccessToken, which releases it on
                    // every path, so nothing is released here.
                    acquireAccessToken(backoffTime, result);
                    return;
                }
            } while (!shutdown);

            // This point is reached only after shutdown is set, whether or not this call got the
            // permit. A permit is released and the caller receives a failure.
            accessTokenLock.release();

            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
        } catch (InterruptedException e) {
            result.handle(AsyncResult.failedResult(e));
            // The interrupt flag is restored after the failure is reported, so code further up the
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    void acquireAccessToken(long backoffTime, ResultHandler<Void> result) {
        // A cached token that has not expired is reused without a network call, and the permit is
        // released straight away.
        if (accessToken != null && !accessToken.hasExpired()) {
            accessTokenLock.release();
            result.handle(AsyncResult.succeededResult());
            return;
        }

        // Clearing the token first means a failed or abandoned fetch leaves no stale token behind.
        accessToken = null;

        LOG.info("Acquiring access token");

        try {
            tokenService.getAccessToken(res -> {
                // Shutdown is checked before the fetch result, so a token that arrives after
                // shutdown is thrown away.
                if (shutdown) {
                    accessTokenLock.release();
                    result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
                    return;
                }

                if (res.failed()) {
                    handleFailedAcquireAccessToken(backoffTime, result, res);
                    return;
                }

                accessToken = res.result();
                accessTokenLock.release();
                result.handle(AsyncResult.succeededResult());
            });
        } catch (Exception e) {
            accessTokenLock.release();
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleFailedAcquireAccessToken(long backoffTime, ResultHandler<Void> result, AsyncResult<OAuthAccessToken> res) {
        Throwable cause = res.cause();

        // Only WithBackoff failures and Auror errors that report shouldRetry are retried. Any
        // other cause is returned to the caller at once.
        if (cause instanceof WithBackoff ||
                cause instanceof AurorException e && e.shouldRetry()) {
            try {
                // The permit stays held across retries, so other getAccessToken callers keep
                // waiting. The delay grows by 10 seconds each attempt: starting from 5, retries
                // run after 5, 15 and 25 seconds.
                clientExecutor.schedule(() -> acquireAccessToken(backoffTime + 10L, result),
                        backoffTime,
                        TimeUnit.SECONDS);

            } catch (Throwable e1) {
                accessTokenLock.release();
                result.handle(AsyncResult.failedResult(e1));
            }
        } else {
            accessTokenLock.release();
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    @Override
    public void getSites(String pageToken, int pageSize, ResultHandler<PagedSiteIdentifiersDto> result) {
        // Each request method fails at once after shutdown and does not touch the HTTP client.
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            // Only the presence of a page token is logged, not its value.
            LOG.info("REQUEST(getSites): %s - %s", (pageToken == null ? "first-page" : "next-page"), pageSize);
        }

        // A present page token is placed before pageSize with an ampersand. For example, token abc
        // and size 50 give /v1/Organization/sites?abc&pageSize=50, and a null token gives
        // ?pageSize=50.
        String token = pageToken == null ? "" : pageToken + "&";

        client.clientRequest(HttpMethod.GET,
            String.format("/v1/Organization/sites?%spageSize=%s", token, pageSize),
            null,
            headers(),
            res -> handleGetSitesResult(result, res));

    }

    void handleGetSitesResult(ResultHandler<PagedSiteIdentifiersDto> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            // A transport failure is forwarded with its original cause, and no parsing is
            // attempted.
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(getSites): %s", res.result());
        }

        try {
            // A body that parses to null, such as an empty body, is turned into an exception.
            // Parse errors and the null case both reach the handler through the catch as a failed
            // result.
            PagedSiteIdentifiersDto dto = gson.fromJson(res.result().content, PagedSiteIdentifiersDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            result.handle(AsyncResult.succeededResult(dto));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }


    @Override
    public void clientAuthCheck(ResultHandler<Integer> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(clientAuthCheck)");
        }

        client.clientRequest(HttpMethod.GET,
                "/v1/ClientAuthenticationCheck",
                null,
                headers(),
                res -> handleClientAuthCheckResult(result, res));
    }

    void handleClientAuthCheckResult(ResultHandler<Integer> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(clientAuthCheck): %s", res.result());
        }

        try {
            CheckClientAuthenticationResponseDto dto = gson.fromJson(res.result().content,
                    CheckClientAuthenticationResponseDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            // Only the statusCode field of the parsed body is passed to the caller.
            result.handle(AsyncResult.succeededResult(dto.statusCode));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }

    }

    @Override
    public void getEvent(String eventId, String siteId, ResultHandler<EventDto> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(getEvent): %s - %s", eventId, siteId);
        }

        String path;

        try {
            // UriBuilder fills in and encodes the two path segments. If the path cannot be built,
            // the failure is reported and no request is sent.
            path = UriBuilder.fromPath("/v1/Event/{event}/{site}").build(eventId, siteId).toString();
        } catch (Throwable e) {
            LOG.error(e, "Failed to build path for getEvent");

            result.handle(AsyncResult.failedResult(e));
            return;
        }

        client.clientRequest(HttpMethod.GET,
                path,
                null,
                headers(),
                res -> handleGetEventResult(result, res));
    }

    void handleGetEventResult(ResultHandler<EventDto> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(getEvent): %s", res.result());
        }

        try {
            // The body is parsed the same way as in the other handlers, and an empty or
            // unparseable body becomes a failed result.
            EventDto dto = gson.fromJson(res.result().content, EventDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            result.handle(AsyncResult.succeededResult(dto));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }


    @Override
    public void addFileToEvent(String eventId, FileReferenceDto file, ResultHandler<FileReferenceDto> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(addFileToEvent): %s - %s", eventId, file);
        }

        String path;

        try {
            // The path is built as in getEvent, with a single segment for the event id.
            path = UriBuilder.fromPath("/v1/Event/{id}/evidence").build(eventId).toString();
        } catch (Throwable e) {
            LOG.error(e, "Failed to build path for addFileToEvent");

            result.handle(AsyncResult.failedResult(e));
            return;
        }

        // The file reference goes out as the JSON body, and the handler parses the reference that
        // the server returns.
        client.clientRequest(HttpMethod.POST,
                path,
                gson.toJson(file),
                headers(),
                res -> handleAddFileToEventResult(result, res));
    }

    void handleAddFileToEventResult(ResultHandler<FileReferenceDto> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(addFileToEvent): %s", res.result());
        }

        try {
            // The returned reference is parsed into a new object, and the argument passed to
            // addFileToEvent is left unchanged.
            FileReferenceDto dto = gson.fromJson(res.result().content, FileReferenceDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            result.handle(AsyncResult.succeededResult(dto));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void createDraftEvent(DraftEventDto metadata, ResultHandler<DraftEventDto> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(createDraftEvent): %s", metadata);
        }

        // The draft metadata is posted as JSON, and the handler returns the draft as the server
        // sends it back.
        client.clientRequest(HttpMethod.POST,
                "/v1/Event",
                gson.toJson(metadata),
                headers(),
                res -> handleCreateDraftEventResult(result, res));
    }

    void handleCreateDraftEventResult(ResultHandler<DraftEventDto> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(createDraftEvent): %s", res.result());
        }

        try {
            // A null parse result is reported as a failure, so the caller never receives a null
            // draft.
            DraftEventDto dto = gson.fromJson(res.result().content, DraftEventDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            result.handle(AsyncResult.succeededResult(dto));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    @Override
    public void getEventConfiguration(ResultHandler<EventConfigurationDto> result) {
        if (shutdown) {
            result.handle(AsyncResult.failedResult(new RuntimeException("Service is shutdown")));
            return;
        }

        if (DEBUG) {
            LOG.info("REQUEST(getEventConfiguration)");
        }

        // This request sends no body, so only the headers and the path are needed.
        client.clientRequest(HttpMethod.GET,
                "/v1/Organization/eventConfiguration",
                null,
                headers(),
                res -> handleGetEventConfigurationResult(result, res));
    }

    void handleGetEventConfigurationResult(ResultHandler<EventConfigurationDto> result, AsyncResult<AurorResponse> res) {
        if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
        }

        if (DEBUG) {
            LOG.info("RESPONSE(getEventConfiguration): %s", res.result());
        }

        try {
            // The parsed configuration is handed on unchanged. Filtering, such as picking the
            // enabled event types, is left to the caller.
            EventConfigurationDto dto = gson.fromJson(res.result().content, EventConfigurationDto.class);

            if (dto == null) {
                throw new IllegalArgumentException("Cannot parse response");
            }

            result.handle(AsyncResult.succeededResult(dto));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

}
