package com.albenex.pss.manager.model.reports.incidentsummary;

/** SKELETON */
public class IncidentsSummaryReport {
}
