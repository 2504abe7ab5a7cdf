package com.albenex.pss.manager.model.reports.management;

/** SKELETON */
public class ManagementReport {
}
