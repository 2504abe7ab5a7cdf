package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.awt.geom.Rectangle2D;

/**
 * The rotation or flip to apply to video, and the crop to apply after it as fractions (0-1) of
 * the transformed frame; crop is null for no crop.
 */
public class VideoCropAndTransform {

    public final SimpleTransformMatrix transform;
    public final Rectangle2D.Double crop;

    public VideoCropAndTransform(SimpleTransformMatrix transform, Rectangle2D.Double crop) {
        this.transform = transform == null ? SimpleTransformMatrix.IDENT : transform;
        this.crop = crop;
    }

    @Override
    public String toString() {
        return "VideoCropAndTransform{" + transform + (crop == null ? "" : ", crop=" + crop) + "}";
    }
}
