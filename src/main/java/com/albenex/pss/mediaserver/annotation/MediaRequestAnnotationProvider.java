/*
 * Declares what a per-request annotation source supplies: the crop and transform to apply, whether
 * video and audio can pass through unchanged, whether burn-in text is needed, and the per-frame
 * redaction arguments.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

import java.awt.Dimension;
import java.util.function.Consumer;

public interface MediaRequestAnnotationProvider {
	public VideoCropAndTransform getCropAndTransform(SimpleTransformMatrix incomingVideoTransform);
	public boolean canVideoPassthrough(boolean useTransform);
	public boolean canAudioPassthrough();
	public boolean requiresBurninText();
	public void setupVideo(VideoCropAndTransform transform, Dimension displaySize);
	public void setupAudio(AudioStreamChannelMode audioChannelMode);
	/**
	 * Results go into the given MediaFrameAnnotations, and completion is signalled through onDone;
	 * both implementations here fill the result and then call onDone with null before returning.
	 */
	public void getRedactionStringAsync(MediaFrameAnnotations result, double frameDisplayTime,
			MetadataOverlay currentMetaOverlay, boolean isVideoSession, Consumer<String> onDone);
}
