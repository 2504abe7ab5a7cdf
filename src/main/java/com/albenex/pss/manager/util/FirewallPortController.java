package com.albenex.pss.manager.util;

/**
 * Opens and closes one port in the platform's firewall.
 */
public interface FirewallPortController {

    void openPort();

    void closePort();
}
