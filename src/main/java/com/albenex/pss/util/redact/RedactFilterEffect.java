package com.albenex.pss.util.redact;

/**
 * What the redaction filter does inside a redacted area or time span.
 */
public enum RedactFilterEffect {
    BLUR,
    PIXELATE,
    SOLID,
    CLEAR,
    AUDIO_MUTE,
    AUDIO_BOOST,
    METADATA,
    NOOP,
    AUDIO_STREAM2,
    AUDIO_BEEP
}
