package com.albenex.pss.manager.logic.dockcontroller;

/**
 * Why a dock controller firmware upgrade failed or was refused.
 */
public enum DockControllerUpgradeError {
    AnotherUpgradeInProgress,
    DeviceIOError,
    DeviceNotReady;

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
