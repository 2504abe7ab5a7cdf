package com.albenex.pss.manager.model.reports.sites;

/** SKELETON */
public class SitesReport {
}
