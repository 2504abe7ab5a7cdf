package com.albenex.pss.manager.model.pendoanalytics;

/** SKELETON */
public enum AnalyticsEnrolmentState {
    ;
}
