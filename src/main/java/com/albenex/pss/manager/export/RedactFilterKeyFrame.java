package com.albenex.pss.manager.export;

/**
 * A shape position for the redaction filter (time and points); the name the playback and
 * watermark code uses for {@link AnnotationConfigIterator.VideoKeyFrame}.
 */
public class RedactFilterKeyFrame extends AnnotationConfigIterator.VideoKeyFrame {
}
