package com.albenex.pss.manager.model.monitor;

/**
 * Told of changes to the warnings the application monitor holds.
 */
public interface AppMonitorUpdateListener {

    void appMonitorEvent(AppMonitorUpdateEvent event);
}
