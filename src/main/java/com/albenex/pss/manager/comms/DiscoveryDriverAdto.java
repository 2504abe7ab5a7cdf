package com.albenex.pss.manager.comms;

/**
 * What a USB driver instance tells the comms server when it registers: its name.
 */
public class DiscoveryDriverAdto {
    public String driver;
}
