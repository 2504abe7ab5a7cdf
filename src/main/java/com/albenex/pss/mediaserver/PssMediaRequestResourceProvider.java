/*
 * Resolves a media HTTP request into a session, a resource and annotation, watermark and burn-in
 * providers, and reports the outcome through a receiver callback. findResource reads an optional
 * worker prefix and three path elements, then finds or creates the session in sessionStore. It
 * either answers at once or, when the resource or the referenced annotation is not loaded yet,
 * fetches it with resourceStore.getAsync and answers from that callback. Both paths check session
 * auth (skipped for CORS preflight) and download protection before completeRequest builds the
 * providers. init must run before requests so that sessions get reaped and sessionStore receives
 * the resource store's session events.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.annotation.PssAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayGeneratorFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkSuppressionAuditor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PssMediaRequestResourceProvider implements MediaRequestResourceProvider {

    private static final Log LOG = Log.makeLog();

    /**
     * Shared by the scheduled reap task, the resource store listener registration and every
     * request, so it lives as long as this provider.
     */
    private final PssMediaSessionStore sessionStore = new PssMediaSessionStore();
    private final ReadableMediaResourceStore resourceStore;
    private final FileStoreFileRefResolver fileResolver;
    private final WatermarkSuppressionAuditor watermarkSuppressionAuditor;
    private final InitSettings initSettings;

    /**
     * Used both as the initial delay and as the delay between reap runs.
     */
    private static final int REAP_INTERVAL_MS = 5000;

    public PssMediaRequestResourceProvider(ReadableMediaResourceStore resourceStore, FileStoreFileRefResolver fileResolver, WatermarkSuppressionAuditor watermarkSuppressionAuditor, InitSettings initSettings) {
        // A null store is replaced by an empty one, so init, shutdown and getAsync never need null
        // checks.
        this.resourceStore = resourceStore == null ? new EmptyMediaResourceStore() : resourceStore;
        this.fileResolver = fileResolver;
        this.watermarkSuppressionAuditor = watermarkSuppressionAuditor;
        this.initSettings = initSettings;
    }

    @Override public void init(ScheduledExecutorService executor) {
        // With a fixed delay, each reap starts 5000 ms after the previous one finishes, so a slow
        // reap never overlaps the next.
        executor.scheduleWithFixedDelay(() -> sessionStore.reapSessions(System.currentTimeMillis()),
                REAP_INTERVAL_MS, REAP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // Registered after scheduling the reaper; from here on the resource store can push session
        // events into sessionStore.
        resourceStore.addSessionListener(sessionStore);
    }

    @Override public void shutdown() {
        // Only the listener is removed; the reap task scheduled in init is not cancelled here.
        resourceStore.removeSessionListener(sessionStore);
    }

    @Override public MediaRequestQueryParams createQueryParams() {
        return new PssMediaRequestQueryParams();
    }

    /**
     * Requests need the session cookie, because a missing secret is rejected for every method
     * except OPTIONS.
     */
    @Override public boolean requireCookies() {
        return true;
    }

    /**
     * Every path ends in exactly one receiver call, either synchronously or later from the
     * getAsync callback, and each early exit goes through returnError.
     */
    @Override
    public void findResource(List<String> pathElements,
                             HttpServletRequest request,
                             MediaRequestQueryParams params,
                             MediaResourceForm form,
                             MediaRequestResourceReceiver resourceReceiver) {

        // The cast assumes params was built by createQueryParams.
        PssMediaRequestQueryParams queryParams = (PssMediaRequestQueryParams)params;

        // i skips a leading worker element, e.g. ["w3","17","k","clip.mp4"] gives i=1 and
        // size-i=3, while ["17","k","clip.mp4"] gives i=0.
        int i = 0;
        if (!pathElements.isEmpty() && isWorkerDesignator(pathElements.get(0))) {
            ++i;
        }

        if (pathElements.size() - i != 3) {
            returnError(String.format("Expected three path elements, got %s", StringUtil.cList(pathElements)), resourceReceiver); //NON-NLS
            return;
        }

        // A CORS preflight (OPTIONS) carries no cookies, so the secret check and checkAuth are
        // skipped for it.
        boolean corsPreflight = request.getMethod().equals("OPTIONS"); //NON-NLS

        // Elements i and i+1 identify the session; null means the session cannot be identified at
        // all.
        MediaSessionId sessionId = MediaSource.getMediaSessionId(request, pathElements.get(i), pathElements.get(i + 1));
        if (sessionId == null) {
            returnError("Media session unknown", resourceReceiver);
            return;
        } else if (!corsPreflight && sessionId.secret == null) {
            returnError("Media session cookie missing", resourceReceiver);
            return;
        }

        String resourceName = pathElements.get(i + 2);

        // A session entry is created on the first request for this number, even if the resource
        // later turns out to be missing.
        PssMediaSession session = sessionStore.findOrCreateSession(sessionId.number, initSettings);

        PssMediaResource resource = session.findResource(resourceName);

        try {
            AnnotationConfig annotation = null;
            // annotationId takes precedence over inline annotation text; a parse failure lands in
            // the outer catch.
            if (queryParams.annotationId != null) {
                annotation = session.findAnnotation(queryParams.annotationId);
            } else if (queryParams.annotation != null) {
                annotation = AnnotationConfig.parse(queryParams.annotation);
            }

            session.touch();

            // Goes async when the resource is not in the session yet, or when an annotation id was
            // requested that the session doesn't know, e.g. a loaded resource with annotationId 5
            // still missing.
            if (resource == null || (queryParams.annotationId != null && annotation == null)) {

                // Effectively final copy so the lambda can capture the inline annotation parsed
                // above.
                AnnotationConfig requestedAnnotation = annotation;

                resourceStore.getAsync(sessionId.number, resourceName, queryParams.annotationId, mediaInfo -> {

                    PssMediaResource lateResource = null;
                    // Default error, kept when mediaInfo is null or the resource is still absent
                    // after add.
                    String err = "resource not found"; //NON-NLS

                    if (mediaInfo != null) {

                        try {

                            // Auth is checked only after mediaInfo is added, against the updated
                            // session.
                            session.add(mediaInfo, fileResolver);

                            if (!corsPreflight && !session.checkAuth(sessionId)) {
                                returnError("Media session auth incorrect", resourceReceiver);
                                return;
                            }

                            lateResource = session.findResource(resourceName);

                            AnnotationConfig lateAnnotation;

                            // An id is looked up again because the freshly added info may now
                            // contain it; inline annotations reuse the config parsed before the
                            // fetch.
                            if (queryParams.annotationId != null) {
                                lateAnnotation = session.findAnnotation(queryParams.annotationId);
                            } else {
                                lateAnnotation = requestedAnnotation;
                            }

                            if (lateResource != null) {

                                if (!validateMediaDownloadProtection(request, lateResource.videoDownloaderProtection, form, resourceReceiver)) {
                                    return;
                                }

                                completeRequest(queryParams, form, session, lateResource, lateAnnotation, resourceReceiver);
                                return;
                            }

                        } catch (Exception e1) {

                            // The callback may run after findResource has returned, so the outer
                            // catch cannot cover it and errors are handled here.
                            LOG.error(e1, "Failed to parse media resource"); //NON-NLS
                            err = "failed to parse media resource"; //NON-NLS
                        }
                    }

                    // If an exception is thrown after lateResource is set, this log is skipped but
                    // the parse error is still returned.
                    if (lateResource == null) {
                        LOG.info("Reject request for missing resource %s/%s", sessionId.number, resourceName); //NON-NLS
                    }

                    returnError(err, resourceReceiver);
                });

                return;
            }

            // Synchronous path: the same auth and protection checks as the callback, in the same
            // order.
            if (!corsPreflight && !session.checkAuth(sessionId)) {
                returnError("Media session auth incorrect", resourceReceiver);
                return;
            }

            if (!validateMediaDownloadProtection(request, resource.videoDownloaderProtection, form, resourceReceiver)) {
                return;
            }

            completeRequest(queryParams, form, session, resource, annotation, resourceReceiver);

        } catch (Exception e) {
            LOG.error(e, "Failed to parse media resource"); //NON-NLS
            returnError("failed to parse media resource", resourceReceiver); //NON-NLS
        }
    }

    /**
     * Media work is run on the file resolver's executor.
     */
    @Override public Executor getMediaExecutor() { return fileResolver.getMediaExecutor(); }

    /**
     * Any element starting with 'w' counts as a worker designator, whatever follows.
     */
    private boolean isWorkerDesignator(String pathElement) {
        return pathElement != null && !pathElement.isEmpty() && pathElement.charAt(0) == 'w'; //NON-NLS
    }

    /**
     * Errors are reported as a receiver call with every slot null except the message in the sixth
     * position.
     */
    private void returnError(String error, MediaRequestResourceReceiver resourceReceiver) {
        resourceReceiver.accept(null, null, null, null, null, error, null);
    }

    private void completeRequest(PssMediaRequestQueryParams queryParams,
                                 MediaResourceForm form,
                                 PssMediaSession session,
                                 PssMediaResource resource,
                                 AnnotationConfig annotation,
                                 MediaRequestResourceReceiver resourceReceiver) {

        AnnotationConfigIterator annotationIterator = null;

        if (annotation != null) {

            // A request annotation on an already annotated resource must combine with it; a null
            // result means a conflicting change and the request is rejected.
            if (resource.annotation != null) {

                annotation = AnnotationConfig.tryCombineForMediaRequest(resource.annotation, annotation);

                if (annotation == null) {
                    returnError(String.format("Reject request attempting to change annotation on annotated resource %s", resource), resourceReceiver); //NON-NLS
                    return;
                }
            }

            // With clipStart 10 and padStart 2, adjustToBounds gives offset 8, otherwise -2; a
            // resource-only annotation below always uses clipStart - padStart.
            double offset = queryParams.adjustToBounds ? queryParams.clipStart - queryParams.padStart : -queryParams.padStart;

            annotationIterator = new AnnotationConfigIterator(annotation, offset);

        } else if (resource.annotation != null && !resource.annotation.isEmpty()) {
            // An empty resource annotation produces no iterator unless a zoom crop needs one.
            annotationIterator = new AnnotationConfigIterator(resource.annotation, queryParams.clipStart - queryParams.padStart);
        }

        if (queryParams.zoomCrop != null) {

            if (annotationIterator == null) {
                // A crop without any annotation gets an iterator over a null config at offset 0
                // that carries only the crop.
                annotationIterator = new AnnotationConfigIterator(null, 0.0);
            }

            annotationIterator.applyAdditionalCrop(queryParams.zoomCrop);
        }

        boolean watermarkConfigured =
                resource.watermark != null &&
                resource.watermark.watermarks != null &&
                !resource.watermark.watermarks.isEmpty();

        // Suppression needs all of: watermarks present, the watermark marked optional, the request
        // asking for it and the form allowing it.
        boolean watermarkSuppressed =
                watermarkConfigured &&
                resource.watermark.optional &&
                queryParams.suppressWatermark &&
                form.allowWatermarkSuppression();

        boolean watermarkEnabled = watermarkConfigured && !watermarkSuppressed;

        // The flag is set before auditing, so each resource object is audited only on its first
        // suppressed request.
        if (watermarkSuppressed && !resource.suppressedWatermark) {
            resource.suppressedWatermark = true;
            watermarkSuppressionAuditor.auditWatermarkSuppression(resource.watermark.watermarkContext);
        }

        // A default context is used when there is no watermark config, so the redaction builder is
        // always created.
        WatermarkContext watermarkContext = resource.watermark != null
                ? resource.watermark.watermarkContext
                : WatermarkContext.createDefault();

        WatermarkRedactionBuilder watermarkRedactionBuilder = new WatermarkRedactionBuilderFactory().create(watermarkContext);

        MediaRequestAnnotationProvider annotations = new PssAnnotationProvider(
                annotationIterator,
                resource.watermark == null ? List.of() : resource.watermark.watermarks,
                watermarkEnabled,
                watermarkRedactionBuilder
        );

        // Each call of the provider builds a new generator over the given metadata function.
        MediaRequestBurninProvider burninProvider = (metaFunc) -> new BurninTextGenerator(metaFunc, resource.syntheticBurninFormat, null, null, new BurninDecoderFactory(), new BurninMetadataBuilder());
        // Success passes null in both error slots.
        resourceReceiver.accept(session, resource, annotations, burninProvider, new MetadataOverlayGeneratorFactory(burninProvider), null, null);
    }

    /**
     * Checks the Sec-Fetch-Mode / Sec-Fetch-Dest headers of web playback requests (WEB_FMP4, WEB_MP4, PLAY_AUDIO)
     * against the resource's video downloader protection mode; other forms always pass.
     * Reports an error to the receiver when the check fails.
     */
    boolean validateMediaDownloadProtection(HttpServletRequest req, VideoDownloaderProtection videoDownloaderProtection, MediaResourceForm form, MediaRequestResourceReceiver resourceReceiver) {

        boolean result;

        switch(form) {

            // Only these three playback forms are inspected.
            case WEB_FMP4, WEB_MP4, PLAY_AUDIO ->
            {
                String fetchMode = req.getHeader("Sec-Fetch-Mode"); //NON-NLS
                String fetchDest = req.getHeader("Sec-Fetch-Dest"); //NON-NLS

                // Header presence is judged by Sec-Fetch-Mode alone; a missing Sec-Fetch-Dest then
                // fails the destination check.
                boolean hasSecHeaders = StringUtil.isNotEmpty(fetchMode);

                boolean isValidMode = StringUtil.areEqualIgnoringCase(fetchMode, "cors") || StringUtil.areEqualIgnoringCase(fetchMode, "same-origin"); //NON-NLS
                boolean isValidDest = StringUtil.areEqualIgnoringCase(fetchDest, "video") || StringUtil.areEqualIgnoringCase(fetchDest, "audio"); //NON-NLS

                // STRICT requires browser headers with a cors or same-origin mode and a video or
                // audio destination; DEFAULT also accepts requests without headers, but a browser
                // navigation (mode "navigate", dest "document") fails; LAX accepts everything.
                boolean modeAllowed = switch (videoDownloaderProtection) {
                    case STRICT -> hasSecHeaders && isValidMode && isValidDest;
                    case DEFAULT -> !hasSecHeaders || (isValidMode && isValidDest);
                    case LAX -> true;
                };

                boolean verified = modeAllowed;

                if (!verified) {
                    returnError(String.format("Media request failed video downloader protection mode '%s' (Sec-Fetch-Mode='%s' / Sec-Fetch-Dest='%s')", videoDownloaderProtection, fetchMode, fetchDest), resourceReceiver); //NON-NLS
                }

                result = verified;
            }

            default -> result = true;
        }

        return result;
    }
}
