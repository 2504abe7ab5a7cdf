package com.albenex.pss.manager.clientserver;

import java.util.EventListener;

/**
 * Told when a device firmware upgrade ends; a null error means it succeeded.
 */
public interface DeviceUpgradeCompletionListener extends EventListener {

    void upgradeComplete(String did, DeviceUpgradeError error);
}
