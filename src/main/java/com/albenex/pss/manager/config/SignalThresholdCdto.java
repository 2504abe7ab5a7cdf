package com.albenex.pss.manager.config;

/**
 * Configuration of a Wi-Fi network's signal threshold: below the signal percentage for timeS
 * seconds, the device leaves the network.
 */
public class SignalThresholdCdto {
    public boolean enabled;
    public int signalPercent;
    public int timeS;
}
