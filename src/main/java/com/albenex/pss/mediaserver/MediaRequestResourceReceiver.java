package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayGeneratorFactory;

/**
 * Receives the outcome of a resource lookup: the session and resource with the annotation, burn-in
 * and metadata overlay providers to serve it with, or (with a null resource) the error. The
 * metrics, when not null, trace the request.
 */
@FunctionalInterface
public interface MediaRequestResourceReceiver {

    void accept(MediaSession session, MediaResource resource, MediaRequestAnnotationProvider annotations,
            MediaRequestBurninProvider burninProvider, MetadataOverlayGeneratorFactory metadataOverlayGeneratorFactory,
            String error, Metrics requestMetrics);
}
