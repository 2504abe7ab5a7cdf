package com.albenex.codecserver;

/**
 * The per-frame filter instructions sent to the codec server with a frame: its display sequence
 * number, flags (bit 0: the frame produces output, so the filters apply) and the redaction, crop
 * and colour (eq) filter arguments, each null when not wanted.
 */
public class FilterFrameInfo {

    /** flag bit: the frame is encoded into the output */
    public static final int FLAG_OUTPUT = 1;

    public int frameDisplaySeq;
    public int flags;
    public String redact;
    public String crop;
    public FilterFrameEqArgs eq;

    /**
     * Colour adjustment arguments (ffmpeg eq filter values as text); null means unchanged.
     */
    public static class FilterFrameEqArgs {
        public String contrast;
        public String brightness;
        public String saturation;
        public String gamma;
    }

    /**
     * Instructions for an output frame with the given display sequence number and no filters yet.
     */
    public static FilterFrameInfo create(int frameDisplaySeq) {
        FilterFrameInfo info = new FilterFrameInfo();
        info.frameDisplaySeq = frameDisplaySeq;
        info.flags = FLAG_OUTPUT;
        return info;
    }

    @Override
    public String toString() {
        return "FilterFrameInfo{" + frameDisplaySeq + " flags=" + flags + (redact != null ? " redact=" + redact : "")
                + (crop != null ? " crop=" + crop : "") + (eq != null ? " eq" : "") + "}";
    }
}
