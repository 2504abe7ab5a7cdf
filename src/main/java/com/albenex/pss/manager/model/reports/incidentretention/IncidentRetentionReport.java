package com.albenex.pss.manager.model.reports.incidentretention;

/** SKELETON */
public class IncidentRetentionReport {
}
