/*
 * Serves media over HTTP. service splits the path into resource path elements and a final form
 * name. handleMediaResourceFormRequest parses the query, takes a request-limit token and switches
 * the request to async mode, and the resource provider then calls back with the session and
 * resource. handleMediaResourceFormRequest2 dispatches on HTTP method and form.
 * handleMediaResourceFormGet picks a response builder, answers ETag revalidation, and either
 * starts a MediaRequest on the shared single-thread executor or hands off to DASH manifest or HLS
 * playlist requests. Metadata, stats and a client failure analysis are returned as JSON.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.NoopAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecServerGson;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayGeneratorFactory;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayWriterFactory;
import com.albenex.pss.mediaserver.response.DashSegmentType;
import com.albenex.pss.mediaserver.response.MediaRequestDashInitSegmentResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDashMediaSegmentResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDownloadMp4ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestDownloadMp4SizeResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestFragmentedMp4ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestFrameTimesResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestIsoFileResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestJpegResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMp3ResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMultiH264JsonResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestMultiJpegJsonResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.response.MediaRequestWavResponseBuilder;
import com.albenex.pss.mediaserver.response.OutputProgressGraph;
import com.albenex.pss.mediaserver.video.BlackSegmentVideoSource;
import com.albenex.pss.mediaserver.video.ClippedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.PaddedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Per-request state lives in ContextResultHolder, query parameters and MediaRequest objects; the
 * fields hold collaborators shared by every request.
 */
public class MediaServlet extends HttpServlet {

    private static final long serialVersionUID = -1367570943429253754L;

    private static final Log LOG = Log.makeLog();

    /**
     * First path component that skips resource lookup and the request limiter and replies with
     * localSystemName as plain text under a wildcard CORS origin.
     */
    public static final String GRID_VERIFY_MEDIA_PATH = "verify-media";

    public static final String MEDIA = "media";

    public static final String SERVLET_PATH = "/" + MEDIA + "/*";

    /**
     * Artificial delay in ms before media requests are started; 0 starts them immediately
     */
    public static int SLUG_REQUEST_MS = 0;

    /**
     * The transient fields are not serialized with the servlet; setup assigns all of them except
     * the executor, which init assigns.
     */
    private transient CodecManager codecManager;

    private transient MediaRequestResourceProvider resourceProvider;

    private transient MediaRequestStatsTracker liveStatsTracker;

    /**
     * Text returned by the verify-media path.
     */
    private String localSystemName;

    /**
     * One thread serves all scheduled media work for every request: it is passed to the resource
     * provider and each MediaRequest, runs delayed starts and session keep-alive ticks, and
     * destroy stops it.
     */
    private transient ScheduledExecutorService executor;

    /**
     * Optional; when null, no per-form limit is applied.
     */
    private transient RequestLimiter requestLimiter;

    private transient TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder;

    /**
     * Must run before init so init can hand the executor to the resource provider, and before
     * requests arrive, since service answers 503 while codecManager is null.
     */
    public void setup(final CodecManager codecManager, final MediaRequestResourceProvider resourceProvider, final MediaRequestStatsTracker liveStatsTracker,
                      final String localSystemName, RequestLimiter requestLimiter, TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder) {
        this.codecManager = codecManager;
        this.resourceProvider = resourceProvider;
        this.liveStatsTracker = liveStatsTracker;
        this.localSystemName = localSystemName;
        this.requestLimiter = requestLimiter;
        this.timecodeTrackMetadataBuilder = timecodeTrackMetadataBuilder;
    }

    @Override
    public void init() throws ServletException {
        // Because this is a single thread, a long task on it delays the scheduled steps of every
        // other request.
        executor = ThreadUtil.newSingleThreadScheduledExecutor("mediaExecutor", 0, true, false);
        if (resourceProvider != null) {
            resourceProvider.init(executor);
        }
    }

    @Override
    public void destroy() {
        // The provider is shut down before the executor it was handed in init.
        if (resourceProvider != null) {
            resourceProvider.shutdown();
        }
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones, such as pending
            // keep-alive ticks and delayed starts.
            executor.shutdownNow();
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        if (path == null) {
            LOG.info("No path in request");
            setResponseError(response, HttpServletResponse.SC_NOT_FOUND, request, null);
            return;
        }

        // A null codecManager means setup has not run yet, so the client gets 503 instead of a
        // failure further in.
        if (codecManager == null) {
            setResponseError(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, request, null);
            return;
        }
        try {
            // Example: "/a/b/f" splits to ["", "a", "b", "f"], giving path elements [a, b] and
            // form name f. split drops trailing empty strings, so "/a/b/" gives form name b.
            String[] components = path.split("/");
            // Paths such as "/" split to fewer than two parts and return here without this code
            // setting any status.
            if (components.length <= 1) {
                return;
            }
            if (StringUtil.areEqual(components[1], GRID_VERIFY_MEDIA_PATH)) {
                sendResponse(request, response, HttpServletResponse.SC_OK, localSystemName, true);
                return;
            }
            // subList is a view over the split array that drops the empty leading element and the
            // form name.
            List<String> pathElements = Arrays.asList(components).subList(1, components.length - 1);
            handleMediaResourceFormRequest(pathElements, components[components.length - 1],
                    request, response);
        } catch (Throwable t) {
            // Only exceptions thrown before the provider callback runs land here; the callback
            // catches its own failures.
            LOG.error(t, "Error handling path %s", path);
            setResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, null);
        }
    }

    private void handleMediaResourceFormRequest(List<String> pathElements, String formName,
                                                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Unknown names give null and are answered with 404 before any query parsing or rate
        // limiting.
        final MediaResourceForm form = MediaResourceForm.fromUrlName(formName);
        if (form == null) {
            LOG.info("Reject request for invalid resource form %s", formName);
            setResponseError(response, HttpServletResponse.SC_NOT_FOUND, request, null);
            response.getWriter().println("Invalid resource form");
            return;
        }
        final String requestingHost = request.getRemoteAddr();
        // The provider supplies the query-parameter type. When parse returns false, this method
        // returns without writing anything further.
        final MediaRequestQueryParams queryParams = resourceProvider.createQueryParams();
        if (!queryParams.parse(request, response, form)) {
            return;
        }

        // The token is taken only after the form and query are valid, so rejected requests never
        // hold one. A null token from canProcessRequest means the limit for this form is reached,
        // and the client gets 429.
        RequestLimiter.RequestLimitToken rateLimitToken = null;
        if (requestLimiter != null) {
            rateLimitToken = requestLimiter.canProcessRequest(form);
            if (rateLimitToken == null) {
                LOG.info("Reject request for too many of resource form %s", formName);
                setResponseError(response, 429 /* Too Many Requests */, request, null);
                response.getWriter().println("Too many requests");
                return;
            }
        }

        // A request already in async mode reuses its existing context instead of starting another
        // one.
        final AsyncContext asyncContext = request.isAsyncStarted() ? request.getAsyncContext() : request.startAsync();

        // Timeouts depend on the form: streamed playback and downloads get hours, the JPEG and
        // H.264 JSON and size forms get two minutes, and all others get 30 seconds. The listener
        // added in handleMediaResourceFormGet cancels the MediaRequest when a timeout fires.
        switch(form) {
            case PLAY_AUDIO:
            case PLAY_AUDIO_WAV:
            case WEB_MP4:
            case WEB_FMP4:
                asyncContext.setTimeout(7200000L); // 2 hours
                break;
            case DOWNLOAD_MP4:
            case DOWNLOAD_MP4_MP3:
                asyncContext.setTimeout(57600000L); // 16 hours
                break;
            case PLAY_VIDEO_JPEG:
            case PLAY_VIDEO_H264:
            case DOWNLOAD_MP4_SIZE:
                asyncContext.setTimeout(120000L); // 2 minutes
                break;
            default:
                asyncContext.setTimeout(30000L);
                break;
        }

        // The lambda needs an effectively final copy, because rateLimitToken is reassigned above.
        final RequestLimiter.RequestLimitToken finalRequestLimitToken = rateLimitToken;
        // The callback may run later on another thread. It wraps the async context, the provider's
        // request result, the form and the limit token in one ContextResultHolder that travels
        // through the rest of the handling.
        resourceProvider.findResource(pathElements, request, queryParams, form,
                (session, resource, annotation, burninProvider, metadataOverlayGeneratorFactory, error, requestResult) -> {
                    final ContextResultHolder result = new ContextResultHolder(asyncContext, requestResult, form, finalRequestLimitToken);
                    try {
                        final HttpServletRequest asyncRequest;
                        try {
                            // asyncContext.getRequest() throws an illegal state exception once the client has aborted
                            // the request. There is nothing left to do then, so just complete the request.
                            asyncRequest = (HttpServletRequest) asyncContext.getRequest();
                        } catch (IllegalStateException e) {
                            LOG.info("Media request aborted by client %s before processing %s ", requestingHost, form);
                            result.completeWithAsyncContextAlreadyCompleteError();
                            return;
                        }
                        final HttpServletResponse asyncResponse = (HttpServletResponse) asyncContext.getResponse();
                        // A null resource means the lookup failed. The provider's error text goes
                        // to the log and the result, but the body only says "Invalid path".
                        if (resource == null) {
                            LOG.info("Reject media request: %s", error);
                            setResponseError(asyncResponse, HttpServletResponse.SC_NOT_FOUND, asyncRequest, null);
                            asyncResponse.getWriter().println("Invalid path");
                            result.completeWithNotFoundError(error);
                            return;
                        }
                        // From here on, the work uses the async request and response, not the
                        // objects service received.
                        handleMediaResourceFormRequest2(session, resource, form, annotation, burninProvider, metadataOverlayGeneratorFactory,
                                queryParams, result, asyncRequest, asyncResponse);
                    } catch (IOException e) {
                        // IOExceptions are recorded as client IO errors without a log entry; any
                        // other throwable is logged and recorded as a request error.
                        result.completeWithClientIOError(e.getMessage());
                    } catch (Throwable t) {
                        LOG.error(t, "Error handling media request");
                        result.completeWithRequestError(t.getMessage());
                    }
                });
    }

    /**
     * Checks the resource and the form, then dispatches on HTTP method. OPTIONS only returns 200
     * with the CORS headers set on entry. POST is accepted just for DOWNLOAD_MP4_SIZE and
     * FAIL_ANALYSIS, and GET and HEAD cover streaming, DASH, HLS, stats and metadata forms. Each
     * branch either completes contextResult here or passes it to a handler or request object that
     * produces the response.
     */
    void handleMediaResourceFormRequest2(final MediaSession session, final MediaResource resource, final MediaResourceForm form,
                                         final MediaRequestAnnotationProvider annotations, final MediaRequestBurninProvider burninProvider,
                                         final MetadataOverlayGeneratorFactory metadataOverlayGeneratorFactory,
                                         final MediaRequestQueryParams qp, final ContextResultHolder contextResult,
                                         final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        // CORS headers are set up front from the session origin, so later setResponseError calls
        // find Access-Control-Allow-Origin already present and keep it.
        setResponseAllowedOrigin(response, request, false, session);
        if (resource.source == null) {
            // ResourceProvider apparently looked up something wrong
            LOG.info("Reject request for resource with no source %s/%s", session, resource);
            setResponseError(response, HttpServletResponse.SC_NOT_FOUND, request, session);
            contextResult.completeWithNotFoundError(String.format("resource with no source %s/%s", session, resource));
            return;
        }
        // The per-resource form check runs before the method check, so a forbidden form gets 403
        // even for OPTIONS.
        if (!resource.isFormPermitted(form)) {
            LOG.info("Reject form not permitted on resource %s", form);
            setResponseError(response, HttpServletResponse.SC_FORBIDDEN, request, session);
            contextResult.completeWithRequestError(String.format("form not permitted %s", form));
            return;
        }
        final String httpMethod = request.getMethod();

        if (httpMethod.equals("OPTIONS")) {
            // All methods OK
            response.setStatus(HttpServletResponse.SC_OK);
            contextResult.complete();
            return;
        } else if (httpMethod.equals("POST")) {
            // DOWNLOAD_MP4_SIZE shares the GET path. handleMediaResourceFormGet only checks the
            // method for HEAD, so a POST is built as a full response.
            switch (form) {
                case DOWNLOAD_MP4_SIZE:
                    handleMediaResourceFormGet(contextResult, request, response, session, resource, annotations,
                            burninProvider, metadataOverlayGeneratorFactory, form, qp);
                    break;
                case FAIL_ANALYSIS:
                    // The fail-analysis handler writes its JSON or its 400 but does not complete
                    // the holder, so completion follows here.
                    handleMediaResourceFailAnalysis(request, response, session, resource, contextResult);
                    contextResult.complete();
                    break;
                default:
                    invalidMethod(request, response, session);
                    contextResult.setRequestError(String.format("invalid method %s", httpMethod));
                    contextResult.complete();
                    break;
            }
        } else if (httpMethod.equals("GET") || httpMethod.equals("HEAD")) {
            // Every form in this group goes to handleMediaResourceFormGet, which also routes
            // DASH_MANIFEST and the HLS playlists to their own request objects.
            switch (form) {
                case PLAY_AUDIO:
                case PLAY_AUDIO_WAV:
                case WEB_MP4:
                case WEB_FMP4:
                case DOWNLOAD_MP4:
                case DOWNLOAD_MP4_MP3:
                case PLAY_VIDEO_JPEG:
                case PLAY_VIDEO_H264:
                case DOWNLOAD_MP4_SIZE:
                case THUMBNAIL:
                case FREEZE_FRAME:
                case DASH_MANIFEST:
                case DASH_SEGMENT_AUDIO:
                case DASH_SEGMENT_VIDEO:
                case DASH_SEGMENT_INIT_VIDEO:
                case DASH_SEGMENT_INIT_AUDIO:
                case DASH_BLANK_SEGMENT_INIT_VIDEO:
                case DASH_BLANK_SEGMENT_VIDEO:
                case VIDEO_FRAME_TIMES:
                case HLS_MAIN_PLAYLIST:
                case HLS_VIDEO_PLAYLIST:
                case HLS_AUDIO_PLAYLIST:
                    handleMediaResourceFormGet(contextResult, request, response, session, resource, annotations,
                            burninProvider, metadataOverlayGeneratorFactory, form, qp);
                    break;
                case STATS:
                    // Stats are written synchronously, so the holder is completed right after.
                    handleMediaResourceGetStats(request, response, resource, contextResult);
                    contextResult.complete();
                    break;
                case DASH_VIDEO_PASSTHRU_SEGMENT: {
                    // Passthrough segment requests receive the holder, with true selecting video
                    // and false audio; nothing here completes it afterwards.
                    final DashPassthruRequest videoRequest = new DashPassthruRequest(contextResult, resource, qp, request, response, true);
                    videoRequest.execute();
                    break;
                }
                case DASH_AUDIO_PASSTHRU_SEGMENT: {
                    final DashPassthruRequest audioRequest = new DashPassthruRequest(contextResult, resource, qp, request, response, false);
                    audioRequest.execute();
                    break;
                }
                case METADATA:
                    // The metadata handlers complete the holder inside their asynchronous
                    // callbacks, so nothing follows these calls.
                    handleMediaResourceMetadataGet(contextResult, request, response, session, resource);
                    break;
                case PLAYER_METADATA:
                    handleMediaResourcePlayerMetadataGet(contextResult, qp, request, response, session, resource, annotations);
                    break;
                default:
                    // GET or HEAD on forms without a GET meaning, such as FAIL_ANALYSIS, gets 405.
                    invalidMethod(request, response, session);
                    contextResult.completeWithRequestError(String.format("invalid method %s", httpMethod));
                    break;
            }
        } else {
            invalidMethod(request, response, session);
            contextResult.completeWithRequestError(String.format("invalid method %s", httpMethod));
        }
    }

    /**
     * Sends only the 405 status with CORS headers; callers record the error and complete.
     */
    private void invalidMethod(HttpServletRequest request, HttpServletResponse response, MediaSession session) {
        LOG.info("Reject request with invalid method %s", request.getMethod());
        setResponseError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, request, session);
    }

    /**
     * Turns the form into response-builder settings and answers 304 when the client's
     * If-None-Match matches. Otherwise it builds a MediaRequest and starts it. DASH_MANIFEST and
     * the HLS forms leave the switch with a null builder and are handed off before the builder is
     * used.
     */
    private void handleMediaResourceFormGet(final ContextResultHolder contextResult, final HttpServletRequest request,
                                            final HttpServletResponse response, final MediaSession session, final MediaResource resource,
                                            final MediaRequestAnnotationProvider requestAnnotationProvider,
                                            final MediaRequestBurninProvider burninProvider,
                                            final MetadataOverlayGeneratorFactory metadataOverlayGeneratorFactory,
                                            MediaResourceForm form, MediaRequestQueryParams qp)
            throws IOException {
        String downloadFilename = null;
        MediaRequestResponseBuilder responseBuilder;
        String etag = null;
        Double throttleStartTime = null;
        Double throttleAdvanceRate = null;
        boolean shortGop = false;
        FramePackingMode framePacking = FramePackingMode.NONE;
        // May be replaced by a black source for the blank DASH forms, and is then wrapped by
        // clipAndPadSource.
        RandomAccessVideoSource source = resource.source;
        // Chooses the WEB_MP4 frame packing and is also passed to the builder's init.
        final boolean gzipAllowed = headerContainsAcceptEncodingGzip(request);

        // Marks the forms that can be throttled; only PLAY_AUDIO, WEB_MP4 and WEB_FMP4 set it.
        boolean playback = false;
        switch (form) {
            case PLAY_AUDIO:
                // The audio, MP4 and size forms force SEEK mode over whatever the query parsed;
                // the JPEG, H.264 JSON, thumbnail, frame-time and DASH forms keep the parsed mode.
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestMp3ResponseBuilder();
                playback = true;
                break;
            case PLAY_AUDIO_WAV:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "audio.wav");
                responseBuilder = new MediaRequestWavResponseBuilder(Codec.PCM_S16LE);
                break;
            case WEB_MP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestIsoFileResponseBuilder();
                playback = true;
                // The tag is "S" followed by the start value, so a cached response is reused only
                // for the same start.
                etag = "S" + qp.start;
                // Clients that accept gzip get ZIP packing; all others get NAKED.
                framePacking = gzipAllowed ? FramePackingMode.ZIP : FramePackingMode.NAKED;
                break;
            case WEB_FMP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestFragmentedMp4ResponseBuilder(Codec.AAC);
                shortGop = true;
                etag = "S" + qp.start;
                playback = true;
                break;
            case DOWNLOAD_MP4:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4ResponseBuilder(Codec.AAC);
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "video.mp4");
                break;
            case DOWNLOAD_MP4_MP3:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4ResponseBuilder(Codec.MP3);
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "video.mp4");
                break;
            case PLAY_VIDEO_JPEG:
                responseBuilder = new MediaRequestMultiJpegJsonResponseBuilder(
                    new MetadataOverlayWriterFactory(qp.timecodeTrackElements), qp.meta);
                etag = "S" + qp.start;
                break;
            case PLAY_VIDEO_H264:
                responseBuilder = new MediaRequestMultiH264JsonResponseBuilder(new MetadataOverlayWriterFactory(), qp.meta, codecManager.isUseSourceDimension());
                shortGop = true;
                etag = "S" + qp.start;
                break;
            case DOWNLOAD_MP4_SIZE:
                qp.seekMode = MediaRequest.SeekMode.SEEK;
                responseBuilder = new MediaRequestDownloadMp4SizeResponseBuilder(Codec.AAC);
                break;
            case THUMBNAIL:
                responseBuilder = new MediaRequestJpegResponseBuilder();
                // The resource may move the thumbnail start, and the ETag is built from the
                // adjusted value.
                qp.start = resource.getThumbnailOffset(qp.start);
                etag = "S" + qp.start;
                break;
            case FREEZE_FRAME:
                responseBuilder = new MediaRequestJpegResponseBuilder();
                downloadFilename = StringUtil.defaultIfEmpty(resource.downloadFileName, "screenshot.jpg");
                // A bare "S" tag is the same for every request of these forms, so a client sending
                // If-None-Match "S" gets 304 whatever its other parameters are.
                etag = "S";
                break;
            case HLS_MAIN_PLAYLIST:
            case HLS_VIDEO_PLAYLIST:
            case HLS_AUDIO_PLAYLIST:
                // Served by a dedicated playlist request below
                responseBuilder = null;
                etag = "S";
                break;
            case DASH_MANIFEST:
                // Served by a dedicated manifest request below
                responseBuilder = null;
                etag = "S";
                break;
            case DASH_SEGMENT_AUDIO:
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.AUDIO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case DASH_SEGMENT_VIDEO:
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.VIDEO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case DASH_SEGMENT_INIT_VIDEO:
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.VIDEO);
                etag = "S";
                break;
            case DASH_SEGMENT_INIT_AUDIO:
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.AUDIO);
                etag = "S";
                break;
            case DASH_BLANK_SEGMENT_INIT_VIDEO:
                // The init segment is built from a black source of length 0.1 that replaces the
                // resource's source; the blank media segment below takes its length from the query
                // instead.
                source = new BlackSegmentVideoSource(0.1, resourceProvider.getMediaExecutor());
                responseBuilder = new MediaRequestDashInitSegmentResponseBuilder(DashSegmentType.VIDEO);
                etag = "S";
                break;
            case DASH_BLANK_SEGMENT_VIDEO:
                source = new BlackSegmentVideoSource(qp.blankSegmentDuration, resourceProvider.getMediaExecutor());
                responseBuilder = new MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType.VIDEO, qp.dashSegmentNumber);
                etag = "S";
                break;
            case VIDEO_FRAME_TIMES:
                responseBuilder = new MediaRequestFrameTimesResponseBuilder(qp.syncFrameTimesOnly);
                etag = "S";
                break;
            default:
                // Any form without a case above gets 501 and a request error.
                LOG.info("Reject request with unknown form %s", form);
                setResponseError(response, HttpServletResponse.SC_NOT_IMPLEMENTED, request, session);
                response.getWriter().println("Server doesn't know how to output form '" + form + "'");
                contextResult.completeWithRequestError(String.format("unknown form %s", form));
                return;
        }

        // Example: WEB_MP4 at playbackSpeed 2.0 gives an advance rate of 2.2, and PLAY_AUDIO at
        // 1.0 gives 1.3. throttleAdvanceRate stays null when not throttled, which also turns off
        // the session keep-alive below.
        if (playback && qp.throttled) {
            throttleStartTime = 5.0;
            throttleAdvanceRate = qp.playbackSpeed * (form == MediaResourceForm.PLAY_AUDIO ? 1.3d: 1.1d);
        }

        // Sessions that don't allow caching get no etag
        if (!session.allowCaching()) {
            etag = null;
        }

        // If the client already has this result cached, return it
        if (etag != null) {
            // A match on the exact tag or on "*" answers 304 with the tag and a two-minute private
            // cache lifetime, completing before any media work starts.
            final String expectedEtag = request.getHeader("If-None-Match");
            if (expectedEtag != null && (expectedEtag.equals(etag) || expectedEtag.equals("*"))) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                response.addHeader("ETag", etag);
                response.addHeader("Cache-Control", "private, max-age=120");
                contextResult.complete();
                return;
            }
        }

        // FULL_RES lifts the size cap to Integer.MAX_VALUE; other qualities use the query's
        // maxDimension. qdiv is added later, after the manifest and playlist hand-offs.
        ClientCodecParams.Builder clientParamsBuilder = new ClientCodecParams.Builder().setQuality(qp.quality)
                .setMaxDimension(qp.quality == PlayQuality.FULL_RES ? Integer.MAX_VALUE : qp.maxDimension)
                .setForceSquarePixels(true).setAgentString(request.getHeader("User-Agent"))
                .setFramePacking(framePacking).setShortGop(shortGop)
                .setSourceBitrateOptions(codecManager.getSourceBitrateOptions());

        // A null provider is replaced by a no-op one, so the requests below never receive null
        // annotations.
        MediaRequestAnnotationProvider annotations = requestAnnotationProvider != null ? requestAnnotationProvider : new NoopAnnotationProvider(true);

        // Clipping and padding come after the form switch, so the blank DASH sources are wrapped
        // too.
        source = clipAndPadSource(source, qp);
        // HEAD travels on as headOnly; the request or builder that writes the body decides what to
        // leave out.
        final boolean headOnly =  request.getMethod().equals("HEAD");
        // These forms left responseBuilder null, so they must return here before
        // responseBuilder.init below.
        if (form == MediaResourceForm.DASH_MANIFEST) {
            final DashManifestRequest r = new DashManifestRequest(contextResult, response, source, annotations, qp, clientParamsBuilder, headOnly);
            r.execute();
            return;
        } else if (form.isHlsPlaylist()) {
            final HlsPlaylistType playlistType = form.toHlsPlaylistType();
            final HlsPlaylistRequest r = new HlsPlaylistRequest(contextResult, response, source, annotations, qp, headOnly, playlistType);
            r.execute();
            return;
        }

        OutputProgressGraph progress = null;
        // A graph is kept only for JPEG JSON playback on resources that allow play. Storing it on
        // the resource replaces any earlier graph and makes it the one STATS and FAIL_ANALYSIS
        // read later.
        if (resource.allowPlay && responseBuilder instanceof MediaRequestMultiJpegJsonResponseBuilder) {
            progress = new OutputProgressGraph();
            resource.setLastVideoProgressGraph(progress);
        }

        // The same id goes to the builder and to the MediaRequest.
        int id = MediaRequest.getNextId();
        responseBuilder.init(id, contextResult, downloadFilename, etag, headOnly, gzipAllowed, progress);

        clientParamsBuilder.setQdiv(qp.qdiv);

        final MediaRequest mediaRequest = new MediaRequest(id, executor, codecManager,
                liveStatsTracker, source, metadataOverlayGeneratorFactory, annotations,
                responseBuilder, qp.start, qp.duration, qp.seekMode,
                qp.exactDuration, qp.audioVideoPassthrough, clientParamsBuilder.build(),
                throttleStartTime, throttleAdvanceRate, contextResult);
        // Only throttled playback touches the session, every 15 seconds after a first 15-second
        // delay, while the stream is running. Each listener callback cancels the future.
        final ScheduledFuture<?> sessionKeepAlive =
                throttleAdvanceRate == null ? null
                : executor.scheduleAtFixedRate(session::touch, 15000, 15000, TimeUnit.MILLISECONDS);
        // Every end of the async context, whether complete, error or timeout, cancels the
        // keep-alive and calls cancelled on the MediaRequest with a reason, including after a
        // normal completion.
        contextResult.getAsyncContext().addListener(new AsyncListener() {

            @Override
            public void onComplete(AsyncEvent event) {
                if (sessionKeepAlive != null) {
                    sessionKeepAlive.cancel(false);
                }
                mediaRequest.cancelled("by jetty complete");
            }

            @Override
            public void onError(AsyncEvent event) {
                if (sessionKeepAlive != null) {
                    sessionKeepAlive.cancel(false);
                }
                mediaRequest.cancelled("by jetty error");
            }

            @Override
            public void onStartAsync(AsyncEvent event) {
            }

            @Override
            public void onTimeout(AsyncEvent event) {
                if (sessionKeepAlive != null) {
                    sessionKeepAlive.cancel(false);
                }
                mediaRequest.cancelled("by jetty timeout");
            }

        });
        // A SLUG_REQUEST_MS above zero delays the start on the shared executor. The listener is
        // registered first, so a timeout during the delay still cancels the request.
        if (SLUG_REQUEST_MS == 0) {
            mediaRequest.start();
        } else {
            executor.schedule(mediaRequest::start, SLUG_REQUEST_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Clips when either bound differs from its default, 0 and 3600*24*365 (31,536,000), passing a
     * start and a length: clipStart 10 and clipEnd 70 give clip(source, 10, 60). Padding then
     * wraps the clipped source when either pad is non-zero. With all defaults, the source comes
     * back unwrapped.
     */
    private static RandomAccessVideoSource clipAndPadSource(final RandomAccessVideoSource source, final MediaRequestQueryParams qp) {
        RandomAccessVideoSource result = source;
        if (qp.clipStart != 0 || qp.clipEnd != 3600 * 24 * 365) {
            result = ClippedRandomAccessVideoSource.clip(result, qp.clipStart, qp.clipEnd - qp.clipStart);
        }
        if (qp.padStart != 0 || qp.padEnd != 0) {
            result = new PaddedRandomAccessVideoSource(result, qp.padStart, qp.padEnd);
        }
        return result;
    }

    /**
     * JSON body of the STATS form; outputGraph is null when no graph has been stored on the
     * resource.
     */
    public static class Stats {
        OutputProgressGraph outputGraph;
    }

    /**
     * Writes Gson output straight to the response writer. A write failure is recorded as a client
     * IO error, and the caller completes the holder.
     */
    private void handleMediaResourceGetStats(HttpServletRequest request, HttpServletResponse response, MediaResource resource, final ContextResultHolder result) {
        final Stats stats = new Stats();
        stats.outputGraph = resource.getLastVideoProgressGraph();

        response.addHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            CodecServerGson.GSON.toJson(stats, Stats.class, response.getWriter());
        } catch (IOException e) {
            LOG.info("Error sending stats: %s", e.getMessage());
            result.setClientIOError(e.getMessage());
        }
    }

    private void handleMediaResourceMetadataGet(final ContextResultHolder contextResult, final HttpServletRequest request,
            final HttpServletResponse response, final MediaSession session, MediaResource resource) {
        // Reads metadata asynchronously and completes the holder in the callback on both branches.
        // The error branch records an internal error and sends 500 with no body.
        resource.source.readMetadata(5, (meta, error, flags) -> {
            if (error != null) {
                LOG.info("Error getting stream metadata: %s", error);
                contextResult.setInternalError(error);
                setResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, session);
            } else {
                // Conversion uses the timecode track builder passed to setup.
                final ResourceMetadataAdto result =  ResourceMetadataAdto.fromMetadata(meta, timecodeTrackMetadataBuilder);
                response.addHeader("Cache-Control", "no-cache");
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
                try {
                    response.getWriter().println(CodecServerGson.GSON.toJson(result));
                } catch (IOException e) {
                    contextResult.setClientIOError(e.getMessage());
                }
            }
            contextResult.complete();
        }, contextResult.metrics());
    }

    /**
     * JSON body of PLAYER_METADATA. When the stream has no video, every field keeps its default
     * and gaps is null.
     */
    public static class MediaResourcePlayerMetadataAdto {
        public int displayWidth;
        public int displayHeight;
        public boolean hasVideo;
        public boolean hasBframes;
        public List<Gap> gaps;

        public static class Gap {
            public double start;
            public double end;

            /**
             * Lets reflective JSON libraries such as Gson create instances without arguments.
             */
            protected Gap() {
            }

            public Gap(double start, double end) {
                this.start = start;
                this.end = end;
            }
        }
    }

    /**
     * Runs two asynchronous reads in turn on the clipped and padded source: metadata first, then
     * passthrough manifest periods. Gap times and display size therefore refer to that same
     * wrapped timeline. The holder is completed once, either in the metadata error branch or at
     * the end of the periods callback.
     */
    private void handleMediaResourcePlayerMetadataGet(final ContextResultHolder contextResult, final MediaRequestQueryParams qp,
            final HttpServletRequest request, final HttpServletResponse response, final MediaSession session,
            final MediaResource resource, final MediaRequestAnnotationProvider annotations) {
        final RandomAccessVideoSource source = clipAndPadSource(resource.source, qp);
        source.readMetadata(2, (meta, error, flags) -> {
            if (error != null) {
                LOG.info("Error getting stream metadata: %s", error);
                setResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, session);
                contextResult.setInternalError(error);
                contextResult.complete();
            } else {
                // A periods error still reaches the completion below, after a 500 and a recorded
                // internal error.
                source.readPassthroughManifestPeriods((periods, periodsError) -> {
                    if (periodsError != null) {
                        LOG.info("Error getting stream periods: %s", periodsError);
                        setResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, session);
                        contextResult.setInternalError(periodsError);
                    } else {
                        final MediaResourcePlayerMetadataAdto result =  new MediaResourcePlayerMetadataAdto();
                        final VideoStreamMetadata vMeta = meta.video;
                        if (vMeta != null) {
                            final MediaRequestAnnotationProvider provider = (annotations == null ?
                                new NoopAnnotationProvider(true) : annotations);
                            // The size is the safe frame size scaled by the display aspect ratio
                            // and then passed through the annotation provider's crop-and-transform
                            // matrix, so the reported width and height reflect that transform.
                            SimpleTransformMatrix transform = provider.getCropAndTransform(vMeta.getDefaultTransform()).transform;
                            Dimension displaySize = transform.apply(vMeta.dar.getDisplaySize(vMeta.getSafeFrameSize()));
                            result.displayWidth = displaySize.width;
                            result.displayHeight = displaySize.height;
                            result.hasVideo = true;
                            result.hasBframes = vMeta.reorderedFrames;
                            result.gaps = getGapsFromPeriods(periods);
                        }
                        response.addHeader("Cache-Control", "no-cache");
                        response.setCharacterEncoding("UTF-8");
                        response.setContentType("application/json");
                        response.setStatus(HttpServletResponse.SC_OK);
                        try {
                            response.getWriter().println(CodecServerGson.GSON.toJson(result));
                        } catch (IOException e) {
                            contextResult.setClientIOError(e.getMessage());
                        }
                    }
                    contextResult.complete();
                }, contextResult.metrics());
            }
        }, contextResult.metrics());
    }

    /**
     * Merges runs of consecutive BLANK periods into one gap on the summed-duration timeline.
     * Example: MEDIA 10, BLANK 3, BLANK 2, MEDIA 5, BLANK 4 give gaps (10, 15) and (20, 24); the
     * check after the loop closes the trailing run at the total. Null periods give an empty list.
     */
    private List<MediaResourcePlayerMetadataAdto.Gap> getGapsFromPeriods(List<PassthroughPeriod> periods) {
        final ArrayList<MediaResourcePlayerMetadataAdto.Gap> result = new ArrayList<>();
        double offset = 0;
        // -1 means no gap is open; offsets start at 0, so an open gap always has gapStart of 0 or
        // more.
        double gapStart = -1;
        if (periods != null) {
            for (PassthroughPeriod period : periods) {
                if (period.type == PassthroughPeriod.PassthroughPeriodType.BLANK) {
                    if (gapStart < 0) {
                        gapStart = offset;
                    }
                } else {
                    if (gapStart >= 0) {
                        result.add(new MediaResourcePlayerMetadataAdto.Gap(gapStart, offset));
                        gapStart = -1;
                    }
                }
                offset += period.duration;
            }
            if (gapStart >= 0) {
                result.add(new MediaResourcePlayerMetadataAdto.Gap(gapStart, offset));
            }
        }
        return result;
    }

    /**
     * getFailAnalysis chooses SLOW_SERVER or SLOW_TRANSFER; UNKNOWN is the default when data is
     * missing or neither rule applies.
     */
    public static enum FailAnalysisResult {
        SLOW_SERVER,
        SLOW_TRANSFER,
        UNKNOWN,
    }

    /**
     * transferBytesPerSecond is scaled by the graph's compression ratio to put it beside the
     * server figures, and stays 0 when the measured interval is too short.
     */
    public static class FailAnalysisAdto {
        FailAnalysisResult result;
        long serverBytesPerSecond;
        long streamBytesPerSecond;
        long transferBytesPerSecond;
    }

    /**
     * Transfer log posted by the client. Each data entry is read as [time in ms, cumulative bytes
     * received] in ascending order, and timeoutMs serves as the end time of the log.
     */
    public static class ClientTransferInfoAdto {
        public List<long[]> data;
        public long timeoutMs;

        /**
         * Counts are cumulative, so the total is the last entry's byte count; null or empty data
         * gives 0.
         */
        public long getTotalTransferred() {
            if (data == null || data.isEmpty()) {
                return 0;
            }
            return data.get(data.size() - 1)[1];
        }

        /**
         * @return the time (in ms) in the data when the first bytes were received
         */
        public long getFirstByteReceivedOffsetMs() {
            // With no data, or no entry with bytes, this returns timeoutMs, which makes the
            // first-byte interval zero in getFailAnalysis so no rate is computed from it.
            if (data == null) {
                return timeoutMs;
            }
            for (final long[] entry : data) {
                if (entry[1] > 0) {
                    return entry[0];
                }
            }
            return timeoutMs; // shouldn't get here in practice
        }

        /**
         * @return approximated time (in ms) of when N bytes were transferred from the server from the (t,x) values provided by
         * the client.
         */

        public long getTimeOffsetForNumBytes(long transferSlowerThanServerDataOffset) {
            // Returns the time at which the cumulative count reached the given byte offset, or
            // timeoutMs when the log never reaches it.
            if (data == null) {
                return timeoutMs;
            }
            long[] last = null;
            for (long[] entry : data) {
                if (transferSlowerThanServerDataOffset == entry[1]) {
                    return entry[0];
                }
                if (transferSlowerThanServerDataOffset < entry[1]) {
                    if (last == null || last[1] >= entry[1]) {
                        return entry[0];
                    }
                    // Linear interpolation between the entries on either side. Example: [1000,
                    // 200000] and [2000, 600000] with 400000 bytes give frac 0.5 and 1500 ms. If
                    // the first entry already exceeds the count, or the counts do not increase,
                    // that entry's time is returned without interpolating.
                    double frac = (double)(transferSlowerThanServerDataOffset - last[1]) / (double)(entry[1] - last[1]);
                    return (long) (last[0] * (1 - frac) + entry[0] * frac);
                }
                last = entry;
            }
            return timeoutMs; // shouldn't get here in practice
        }

    }

    /**
     * Reads the client's transfer log from the POST body. Parse errors, an empty body and a
     * missing or non-positive timeoutMs all give 400, with the message stored as a request error.
     * The caller completes the holder.
     */
    private void handleMediaResourceFailAnalysis(HttpServletRequest request, HttpServletResponse response,
            MediaSession session, MediaResource resource, final ContextResultHolder contextResult) {
        try {
            // Gson returns null for an empty body, which the next check turns into an error.
            final ClientTransferInfoAdto clientInfo = CodecServerGson.GSON.fromJson(request.getReader(), ClientTransferInfoAdto.class);
            if (clientInfo == null) {
                throw new IOException("Client info missing");
            }
            if (clientInfo.timeoutMs <= 0) {
                throw new IOException("timeoutMs not provided");
            }

            final FailAnalysisAdto result = getFailAnalysis(clientInfo, resource.getLastVideoProgressGraph());
            response.addHeader("Cache-Control", "no-cache");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);
            CodecServerGson.GSON.toJson(result, FailAnalysisAdto.class, response.getWriter());
        } catch (Throwable e) {
            LOG.info("Error performing fail analysis: %s", e.getMessage());
            setResponseError(response, HttpServletResponse.SC_BAD_REQUEST, request, session);
            contextResult.setRequestError(e.getMessage());
        }
    }

    /**
     * Compares the server's output progress graph with the client's receive log to decide whether
     * generation or transfer was too slow.
     */
    private FailAnalysisAdto getFailAnalysis(final ClientTransferInfoAdto clientInfo, final OutputProgressGraph graph) {
        final FailAnalysisAdto result = new FailAnalysisAdto();
        result.result = FailAnalysisResult.UNKNOWN;
        final long clientReceivedBytes = clientInfo.getTotalTransferred();
        final long totalGeneratedBytes = (graph != null ? graph.getTotalGeneratedUncompressedBytes() : 0);
        // Without a graph, or with nothing received or generated, UNKNOWN is returned with all
        // rates at zero.
        if (graph == null || clientReceivedBytes <= 0 || totalGeneratedBytes <= 0) {
            return result;
        }
        final long generationTimeMs = graph.getTotalGenerationTimeMs();
        final double compressionRatio = graph.getCompressionRatio();

        final long firstByteReceivedTimeMs = clientInfo.getFirstByteReceivedOffsetMs();
        result.serverBytesPerSecond = graph.getServerBytesPerSecond();
        final long transferSlowerThanServerDataOffset = graph.getClientSlowerThanServerDataOffset();
        // If the client fell behind the server in the first half of the output and received at
        // least 100,000 bytes beyond that point, the transfer rate is measured from that point
        // only. Example: offset 2,000,000 of 10,000,000, 3,000,000 received, timeout 20000 ms,
        // offset reached at 5000 ms, ratio 2.0: 1,000,000 bytes over 15000 ms gives 133,333.
        // Otherwise the whole period from the first byte is used.
        if (transferSlowerThanServerDataOffset < (totalGeneratedBytes >> 1)
            && clientReceivedBytes > transferSlowerThanServerDataOffset + 100_000) {
            long bytesReceivedAfterOffset = clientReceivedBytes - transferSlowerThanServerDataOffset;
            long msReceivingAfterOffset = clientInfo.timeoutMs -
                clientInfo.getTimeOffsetForNumBytes(transferSlowerThanServerDataOffset);
            // Intervals of 100 ms or less leave the rate at 0 instead of dividing by a tiny or
            // zero time.
            if (msReceivingAfterOffset > 100) {
                result.transferBytesPerSecond = (long) (1000.0 * bytesReceivedAfterOffset * compressionRatio / msReceivingAfterOffset);
            }
        } else if (clientInfo.timeoutMs - firstByteReceivedTimeMs > 100) {
            result.transferBytesPerSecond = (long) (1000.0 * clientReceivedBytes * compressionRatio / (clientInfo.timeoutMs -
                firstByteReceivedTimeMs));
        }
        result.streamBytesPerSecond = graph.getStreamBytesPerSecond();

        LOG.info("failAnalysis: gentime:%s timeout:%s genb: %s tstsdo:%s, msc:%s",
                generationTimeMs, clientInfo.timeoutMs, totalGeneratedBytes,
                transferSlowerThanServerDataOffset, graph.getMsCovered());

        // Generation taking over half the timeout blames the server. Otherwise the transfer is
        // blamed if the client fell behind in the first half or generation used under a quarter of
        // the timeout. Example with a 20000 ms timeout: generation of 12000 ms gives SLOW_SERVER,
        // 4000 ms gives SLOW_TRANSFER, and 7000 ms with the offset past halfway stays UNKNOWN.
        if (generationTimeMs > clientInfo.timeoutMs / 2) {
            result.result = FailAnalysisResult.SLOW_SERVER;
        } else if (transferSlowerThanServerDataOffset < (totalGeneratedBytes >> 1)
            || generationTimeMs < clientInfo.timeoutMs / 4) {
            result.result = FailAnalysisResult.SLOW_TRANSFER;
        }
        return result;
    }

    /**
     * Every Accept-Encoding header is scanned, entry by entry. Examples: "deflate, gzip;q=0.5" is
     * accepted; "gzip;q=0" and "gzip;q=0.000001" fall below the 0.00001 floor; "gzip;q=abc" fails
     * parsing and is refused; an entry split into more than two q parts is refused.
     */
    private boolean headerContainsAcceptEncodingGzip(HttpServletRequest request) {
        // The first gzip or * entry decides, and it must have a non-zero q value
        final Enumeration<String> accepted = request.getHeaders("Accept-Encoding");

        while (accepted.hasMoreElements()) {
            final String headerValue = accepted.nextElement();
            String[] bits = headerValue.split(",");
            for (String bit : bits) {
                // Splits on ";" with optional spaces followed by "q=", so any other parameter,
                // such as ";level=1", stays in the encoding name and stops it matching.
                String[] qbits= bit.split(";\\s*q=");
                String encoding = qbits[0].trim();
                if ("gzip".equals(encoding) || "*".equals(encoding)) {
                    // check q is allowed
                    try {
                        return qbits.length == 1
                            || qbits.length == 2 && Double.parseDouble(qbits[1].trim()) > 0.00001;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets only the status and the CORS headers; callers write any body afterwards.
     */
    private void setResponseError(HttpServletResponse response, int statusError, final HttpServletRequest request,
            final MediaSession session) {
        response.setStatus(statusError);
        setResponseAllowedOrigin(response, request, true, session);
    }

    /**
     * Uses the session's origin when there is a session, otherwise the request's Origin header,
     * and the provider's fallback origin only for errors that carry no Origin header. A header
     * that is already present is kept, so the first call on a response decides the origin.
     */
    private void setResponseAllowedOrigin(HttpServletResponse response, HttpServletRequest request, boolean isError,
            final MediaSession session) {
        if (response.containsHeader("Access-Control-Allow-Origin")) {
            return;
        }
        String allowOrigin;
        if (session != null) {
            allowOrigin = session.getOrigin();
        } else {
            allowOrigin = request.getHeader("Origin");
            if (allowOrigin == null && isError) {
                allowOrigin = resourceProvider.getErrorAllowOrigin();
            }
        }
        if (allowOrigin != null) {
            response.setHeader("Access-Control-Allow-Origin", allowOrigin);
            // The requested headers are echoed back after NetworkHelper.validateHeader.
            String reqHdrs = NetworkHelper.validateHeader(
                    request.getHeader("Access-Control-Request-Headers"));
            response.setHeader("Access-Control-Allow-Headers", reqHdrs);
            // Credentials are allowed only together with the specific origin chosen here;
            // sendResponse, which sends "*", never sets this header.
            if (resourceProvider.requireCookies()) {
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }
        }
    }

    /**
     * Called only for the verify-media reply. When message is null, only the status is sent;
     * errors writing the message are ignored.
     */
    private static void sendResponse(HttpServletRequest req, HttpServletResponse resp, int status, String message, boolean allowAllOrigins) {
        if (allowAllOrigins) {
            // must send no credentials
            resp.addHeader("Access-Control-Allow-Origin", "*");
            String reqHdrs = NetworkHelper.validateHeader(
                    req.getHeader("Access-Control-Request-Headers"));
            if (reqHdrs != null) {
                resp.addHeader("Access-Control-Allow-Headers", reqHdrs);
            }
        }
        resp.setStatus(status);
        if (message != null) {
            resp.setContentType("text/plain");
            try {
                resp.getWriter().println(message);
            } catch (IOException ignored) {}
        }
    }

}
