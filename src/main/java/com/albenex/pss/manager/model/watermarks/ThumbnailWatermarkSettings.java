package com.albenex.pss.manager.model.watermarks;

/** SKELETON */
public class ThumbnailWatermarkSettings {
}
