/*
 * Callbacks a poller makes when active networks or SSID change.
 */
package com.albenex.pss.ivr.network;

public interface NetworkStatePollerListener {

    void connectionChanged();

    void wifiChanged(String ssid);

}
