/*
 * An annotation provider that adds nothing: video and audio always pass through, no burn-in text
 * is requested, and the redaction step only sets the inherited default audio command for audio
 * sessions.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;

import java.awt.Dimension;
import java.util.function.Consumer;

public class NoopAnnotationProvider extends BaseAnnotationProvider {
	/**
	 * A shared identity transform with no crop, returned whenever no real transform applies;
	 * PssAnnotationProvider also reuses it when it has no iterator.
	 */
	public final static VideoCropAndTransform NONE = new VideoCropAndTransform(SimpleTransformMatrix.IDENT,null);
	private boolean useDefaultTransform;
	
	public NoopAnnotationProvider(boolean useDefaultTransform) {
		this.useDefaultTransform = useDefaultTransform;
	}

	@Override
	public void setupVideo(VideoCropAndTransform transform, Dimension displaySize) {
	}

	@Override
	public boolean canVideoPassthrough(boolean useTransform) {
		return true;
	}

	@Override
	public boolean canAudioPassthrough() {
		return true;
	}
	
	@Override
	public boolean requiresBurninText() {
		return false;
	}

	@Override
	public void getRedactionStringAsync(MediaFrameAnnotations result, double frameDisplayTime,
			MetadataOverlay currentMetaOverlay, boolean isVideoSession, Consumer<String> onDone) {
		// Video sessions leave the result untouched, so nothing is redacted or cropped.
		if (!isVideoSession) {
			result.redactCommandString = defaultAudioRedactCommand;
		}
		onDone.accept(null);
	}

	@Override
	public VideoCropAndTransform getCropAndTransform(SimpleTransformMatrix transform) {
		// This compares against IDENT by reference. Only when the flag is set and the incoming
		// matrix is a different object does it get wrapped with no crop; otherwise NONE is
		// returned.
		return useDefaultTransform && transform != SimpleTransformMatrix.IDENT 
				? new VideoCropAndTransform(transform,null)
				: NONE;
	}

}
