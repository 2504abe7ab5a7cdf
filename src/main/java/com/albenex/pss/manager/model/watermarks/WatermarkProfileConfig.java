package com.albenex.pss.manager.model.watermarks;

/** SKELETON */
public class WatermarkProfileConfig {
    public static class WatermarkConfig {
    }
    public enum WatermarkConfigFontSize {
        MEDIUM;
    }
    public enum WatermarkConfigPosition {
        BOTTOM_CENTRE, BOTTOM_LEFT, BOTTOM_RIGHT, CENTRE_CENTRE, CENTRE_LEFT, CENTRE_RIGHT, TOP_CENTRE, TOP_LEFT, TOP_RIGHT;
    }
    public enum WatermarkConfigType {
        TEXT;
    }
}
