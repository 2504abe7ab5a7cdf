package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

/**
 * Facts about a live stream as a whole, beside its video and audio metadata: whether the source
 * is showing a placeholder (blue screen) instead of camera video, and the rotation or flip to
 * apply to the video.
 */
public class AvStreamMetadata {

	public final boolean bluescreen;
	public final SimpleTransformMatrix transform;

	public AvStreamMetadata(boolean bluescreen, SimpleTransformMatrix transform) {
		this.bluescreen = bluescreen;
		this.transform = transform == null ? SimpleTransformMatrix.IDENT : transform;
	}

	@Override
	public String toString() {
		return "AvStreamMetadata{bluescreen=" + bluescreen + ", transform=" + transform + "}";
	}
}
