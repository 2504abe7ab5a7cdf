package com.albenex.pss.manager.model.download;

/** SKELETON */
public class TimeRangeFilter {
}
