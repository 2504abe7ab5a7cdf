package com.albenex.pss.uifsm.definitions;

/**
 * Whether a device shows its charge with traffic light colours on its LEDs.
 */
public class TrafficLightChargingSystem {
    public boolean trafficLightChargingEnable;
}
