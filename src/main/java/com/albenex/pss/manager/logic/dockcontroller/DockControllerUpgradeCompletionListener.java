package com.albenex.pss.manager.logic.dockcontroller;

/**
 * Told when a dock controller firmware upgrade request has finished: the error is null when the
 * dock accepted the upgrade, otherwise the reason it could not be started.
 */
public interface DockControllerUpgradeCompletionListener {
    void dockControllerUpgradeComplete(String did, DockControllerUpgradeError error);
}
