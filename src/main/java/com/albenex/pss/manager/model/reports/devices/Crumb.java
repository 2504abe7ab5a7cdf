package com.albenex.pss.manager.model.reports.devices;

/** SKELETON */
public class Crumb {
}
