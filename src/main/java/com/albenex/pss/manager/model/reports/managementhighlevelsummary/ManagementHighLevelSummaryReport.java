package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

/** SKELETON */
public class ManagementHighLevelSummaryReport {
}
