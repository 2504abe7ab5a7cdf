package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;

/**
 * A set of media resources made together in a {@link MediaGroup}; closing it completes the
 * batch (the media cookie is set up once for the batch).
 */
public interface MediaGroupBatch extends AutoCloseable {

    /**
     * A thumbnail of the clip.
     * @param defaultOffset - offset in seconds used when none is requested
     * @param requestedOffset - offset in seconds asked for by the client, or null
     * @return - the thumbnail, or null when the mode is NONE
     */
    ThumbnailAdto getThumbnail(VideoFileClipBuffer buffer, ThumbnailMode mode, double defaultOffset, Double requestedOffset);

    /** The playback resource of the clip. */
    PlayRecordingAdto getPlayResource(PlayableClip clip);

    /** Registers an annotation (redaction) configuration for playback and returns its id. */
    long createAnnotation(String annotationConfig);

    void deleteAnnotation(long annotationId);

    @Override
    void close();
}
