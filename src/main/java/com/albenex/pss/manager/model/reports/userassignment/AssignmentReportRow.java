package com.albenex.pss.manager.model.reports.userassignment;

/** SKELETON */
public class AssignmentReportRow {
}
