package com.albenex.pss.manager.export;

/**
 * The redaction filter shapes under the name the playback and watermark code uses; the values are
 * those of {@link AnnotationConfigIterator.AnnotationFilterShape}.
 */
public interface RedactFilterShape {

    AnnotationConfigIterator.AnnotationFilterShape TEXT = AnnotationConfigIterator.AnnotationFilterShape.TEXT;
}
