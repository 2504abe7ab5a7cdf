package com.albenex.pss.manager.model.reports;

/** SKELETON */
public class ReportJobFilter {
}
