package com.albenex.pss.manager.model.reports.battery;

/** SKELETON */
public class BatteryAnalysis {
}
