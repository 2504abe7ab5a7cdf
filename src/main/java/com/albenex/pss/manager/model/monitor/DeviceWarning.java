package com.albenex.pss.manager.model.monitor;

/**
 * A warning about one device.
 */
public interface DeviceWarning extends Warning {
}
