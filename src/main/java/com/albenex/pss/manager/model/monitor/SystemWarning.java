package com.albenex.pss.manager.model.monitor;

/**
 * A warning about the server as a whole (as opposed to one about a device).
 */
public interface SystemWarning extends Warning {
}
