package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.i18n.UiBundle;

/**
 * Why a dock controller firmware upgrade failed or was refused.
 */
public enum DockControllerUpgradeError {
    AnotherUpgradeInProgress,
    DeviceIOError,
    DeviceNotReady;

    /**
     * The reason as shown to a user of the given bundle. The bundle holds no strings for these
     * reasons, so the words of the name are given.
     */
    public String toString(UiBundle.Accessor ui) {
        return name().replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    /**
     * Thrown when a dock controller upgrade cannot be started; {@link #error} tells why.
     */
    public static class DockControllerUpgradeException extends Exception {
        private static final long serialVersionUID = 1L;

        public final DockControllerUpgradeError error;

        public DockControllerUpgradeException(DockControllerUpgradeError error) {
            super("Dock controller upgrade error: " + error);
            this.error = error;
        }
    }
}
