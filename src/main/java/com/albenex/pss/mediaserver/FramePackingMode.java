package com.albenex.pss.mediaserver;

/**
 * How frames are packed in a response for the web player: NONE (the container's own layout),
 * NAKED (frames one after another with their sizes) or ZIP (the same, gzip compressed).
 */
public enum FramePackingMode {
    NONE,
    NAKED,
    ZIP
}
