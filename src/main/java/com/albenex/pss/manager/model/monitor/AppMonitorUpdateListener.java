package com.albenex.pss.manager.model.monitor;

/** SKELETON */
public interface AppMonitorUpdateListener {
}
