/*
 * Presents a clip buffer as a video custom field holder, so code that evaluates media custom
 * fields can treat a clip like a video. Every field-related call goes to the video returned by
 * getClipStartVideo, while the media type comes from the buffer itself. No state is kept apart
 * from the buffer.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.util.Date;
import java.util.Map;

/**
 * Lets the custom field expressions of media work on a clip: the fields and values are those of
 * the clip's first video, the media type that of the clip.
 */
public class ClipBufferCustomFieldAdapter implements VideoCustomFieldHolder {
    private final VideoFileClipBuffer clipBuffer;

    public ClipBufferCustomFieldAdapter(VideoFileClipBuffer clipBuffer) {
        this.clipBuffer = clipBuffer;
    }

    /**
     * Asked again on each call and never cached, so the answers follow the buffer if its start
     * video changes.
     */
    private VideoFile video() {
        return clipBuffer.getClipStartVideo();
    }

    @Override
    public Map<CustomField, Variant> getProperties() {
        return video().getProperties();
    }

    @Override
    public Variant getDerivedValue(CustomField f) {
        return video().getDerivedValue(f);
    }

    @Override
    public Date getCfDeletionTimeStamp() {
        return video().getCfDeletionTimeStamp();
    }

    @Override
    public boolean isRestricted() {
        return video().isRestricted();
    }

    @Override
    public PssUserOrGroup getOwner() {
        return video().getOwner();
    }

    /**
     * The only answer taken from the buffer itself rather than from its start video.
     */
    @Override
    public VideoFileMediaType getMediaType() {
        return clipBuffer.getMediaType();
    }

    @Override
    public boolean isAvailable() {
        return video().isAvailable();
    }
}
