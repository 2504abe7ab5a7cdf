/*
 * Builds redaction, crop and colour-eq arguments for each frame from an optional annotation
 * iterator plus a list of watermarks. The constructor fixes the crop, transform and eq arguments
 * from the iterator, or uses NONE and no eq when the iterator is null. setupVideo supplies the
 * display size that each video frame command and watermark build receives; until it is called that
 * size is null. For each frame, the iterator is moved to the frame time and asked for video or
 * audio redactions, and watermarks are appended as text shapes. Passthrough is refused whenever
 * watermarks, crop, eq or a transform would alter the picture.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;
import com.albenex.pss.manager.export.AudioRedactCommand;
import com.albenex.pss.manager.export.RedactFilterFrameCommand;
import com.albenex.pss.manager.export.RedactFilterKeyFrame;
import com.albenex.pss.manager.export.RedactFilterShape;
import com.albenex.pss.manager.export.RedactFilterShapeInfo;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.function.Consumer;

public class PssAnnotationProvider extends BaseAnnotationProvider {
	private final AnnotationConfigIterator annotationIterator;
	private final boolean watermarkEnabled;
	private final List<Watermark> watermarks;
	private final WatermarkRedactionBuilder watermarkRedactionBuilder;
	private final VideoCropAndTransform cropAndTransform;
	/**
	 * Null when there is no iterator. It is copied into every frame's result, for audio sessions
	 * as well as video.
	 */
	private FilterFrameInfo.FilterFrameEqArgs eqArgs;
	private Dimension displaySize;
	
	
	public PssAnnotationProvider(
			final AnnotationConfigIterator annotationIterator,
			final List<Watermark> watermarks,
			boolean watermarkEnabled,
			final WatermarkRedactionBuilder watermarkRedactionBuilder) {
		this.annotationIterator = annotationIterator;
		this.watermarkEnabled = watermarkEnabled;
		this.watermarks = watermarks;
		this.watermarkRedactionBuilder = watermarkRedactionBuilder;
		
		if (annotationIterator != null) {
			this.eqArgs = annotationIterator.getEqArgs();
			this.cropAndTransform = new VideoCropAndTransform(annotationIterator.getTransform(), annotationIterator.getStaticCrop());
		} else {
			this.cropAndTransform = NoopAnnotationProvider.NONE;
		}
	}

	@Override
	public void setupVideo(VideoCropAndTransform transform, Dimension displaySize) {
		this.displaySize = displaySize;
	}
	
	@Override
	public VideoCropAndTransform getCropAndTransform(SimpleTransformMatrix incomingVideoTransform) {
		return cropAndTransform;
	}
	
	@Override
	public void getRedactionStringAsync(MediaFrameAnnotations result, double frameDisplayTime,
			MetadataOverlay currentMetaOverlay, boolean isVideoSession, Consumer<String> onDone) {
		if (annotationIterator != null) {
			result.eqArgs = eqArgs;
			// The iterator is positioned at the frame time before the queries below, so they run
			// against this frame's time.
			annotationIterator.setTime(frameDisplayTime);
		}
		if (isVideoSession) {
			var videoRedactCommand = new RedactFilterFrameCommand(
					cropAndTransform, displaySize, currentMetaOverlay == null ? null : currentMetaOverlay.getValue(), 
					annotationIterator != null ? annotationIterator.getZoomFactor() : 1.0);
			// Iterator redactions depend on the global filter switch, but the watermarks added
			// below do not.
			if (VideoCodecPipeline.ENABLE_REDACTION_FILTER && annotationIterator != null) {
				annotationIterator.getVideoRedactions(videoRedactCommand);
			}
			if (watermarkEnabled) {
				RedactFilterKeyFrame frame = new RedactFilterKeyFrame();
				frame.time = frameDisplayTime;
				// A single keyframe whose corners span almost the whole 0–1 range on each axis. It
				// is passed as both the start and end keyframe, so the watermark shape does not
				// move within the frame.
				frame.points = new Point2D.Double[] {new Point2D.Double(0.01,0.01),new Point2D.Double(0.99,0.98)};
				for (Watermark w: watermarks) {
					RedactFilterShapeInfo redaction = watermarkRedactionBuilder.build(w, displaySize);
					videoRedactCommand.addRedaction(RedactFilterShape.TEXT,redaction,frame,frame,frameDisplayTime,false);
				}
			}
			// The redaction and crop strings come from the same command, so both describe the same
			// crop, transform and shapes.
			result.redactCommandString = videoRedactCommand.toRedactCommandArgs(true);
			result.cropArgs = videoRedactCommand.toCropArgs(true);
		} else {
			// audioChannelMode is inherited from the base class.
			var audioRedactCommand = new AudioRedactCommand(audioChannelMode);
			if (annotationIterator != null) {
				annotationIterator.getAudioRedactions(audioRedactCommand);
			}
			// When no audio redactions apply, redactCommandString is left as it was; unlike the
			// no-op provider, no default command is set.
			if (audioRedactCommand.hasRedactions()) {
				result.redactCommandString = audioRedactCommand.toRedactCommandArgs();
			}			
		}
		onDone.accept(null);
	}

	@Override
	public boolean canVideoPassthrough(boolean useTransform) {
		// Watermarks are burned into the picture, so they block passthrough even when no iterator
		// exists. For example, with no iterator and watermarks disabled the result is true, while
		// a static crop gives false.
		if (hasWatermarkRedactions()) {
			return false;
		}
		if (annotationIterator == null) {
			return true;
		}
		if (cropAndTransform.crop != null || eqArgs != null) {
			return false;
		}
		if (!annotationIterator.canVideoPassthrough()) {
			return false;
		}
		// With useTransform, a non-identity matrix is allowed if it converts to a
		// browser-compatible MP4 matrix. Without it, any matrix other than the IDENT instance
		// blocks passthrough, because the check is by reference.
		if (useTransform) {
			if (!cropAndTransform.transform.canConvertToBrowserCompatibleMp4Matrix()) {
				return false;
			}
		} else {
			if (cropAndTransform.transform != SimpleTransformMatrix.IDENT) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canAudioPassthrough() {
		return annotationIterator == null || annotationIterator.canAudioPassthrough();
	}

	@Override
	public boolean requiresBurninText() {
		if (annotationIterator != null) {
			return annotationIterator.requiresBurninText();
		}
		return false;
	}
	
	private boolean hasWatermarkRedactions() {
		return watermarkEnabled;
	}


}
