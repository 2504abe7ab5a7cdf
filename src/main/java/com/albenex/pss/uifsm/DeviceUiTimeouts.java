package com.albenex.pss.uifsm;

/**
 * The timeouts of a device's user interface.
 */
public class DeviceUiTimeouts {
}
