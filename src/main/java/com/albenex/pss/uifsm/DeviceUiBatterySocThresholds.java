package com.albenex.pss.uifsm;

/**
 * The battery state of charge levels at which a device's user interface warns.
 */
public class DeviceUiBatterySocThresholds {
}
