/*
 * Base for annotation providers that never allow audio or video passthrough or burn-in text.
 * setupVideo stores the crop/transform and display size for subclasses to read. Subclasses supply
 * redaction strings asynchronously through a callback.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;

import java.awt.Dimension;
import java.util.function.Consumer;

public abstract class BaseSimpleAnnotationProvider extends BaseAnnotationProvider {
    protected VideoCropAndTransform cropAndTransform;
    protected Dimension displaySize;
    @Override
    public void setupVideo(VideoCropAndTransform cropAndTransform, Dimension displaySize) {
        this.cropAndTransform = cropAndTransform;
        this.displaySize = displaySize;
    }

    @Override
    public boolean canVideoPassthrough(boolean responseCanPassthroughRotate) {
        return false;
    }

    @Override
    public boolean canAudioPassthrough() {
        return false;
    }

    @Override
    public boolean requiresBurninText() {
        return false;
    }

    /**
     * The result goes to redactedDataHandler instead of being returned, so an implementation may
     * deliver it after this method has returned.
     */
    public abstract void getRedactionStringAsync(MediaFrameAnnotations frameAnnotations, double previousFrameTimestampExclusive, String codecForOutput, boolean isAudio, Consumer<String> redactedDataHandler);

    @Override
    public VideoCropAndTransform getCropAndTransform(SimpleTransformMatrix stmOrNull) {
        // A null matrix yields the shared NONE transform rather than a new object; otherwise the
        // matrix is wrapped with a null second argument.
        if (stmOrNull == null) {
            return NoopAnnotationProvider.NONE;
        } else {
            return new VideoCropAndTransform(stmOrNull, null);
        }
    }
}
