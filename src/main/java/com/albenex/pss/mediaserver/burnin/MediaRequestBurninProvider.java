package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.video.VideoSourceMetadata;

/**
 * Makes the burn-in generator of a media request once its source's metadata is known.
 */
@FunctionalInterface
public interface MediaRequestBurninProvider {

    MediaRequestBurninGenerator createGenerator(VideoSourceMetadata metadata);
}
