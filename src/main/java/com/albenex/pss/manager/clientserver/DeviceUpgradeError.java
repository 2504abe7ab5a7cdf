package com.albenex.pss.manager.clientserver;

/**
 * Why a device firmware upgrade failed or was refused.
 */
public enum DeviceUpgradeError {
    BadImageRemote,
    BootFailed,
    DeviceDowngradeNotAllowed,
    DeviceIOError,
    DeviceIncompatibleImage,
    DeviceNotReady,
    DeviceTooOld,
    DeviceUnsupported,
    DeviceUpgradeNotAllowed,
    DowngradeUnsupported;

    /**
     * Thrown when an upgrade cannot be started or carried out; {@link #error} tells why.
     */
    public static class DeviceUpgradeException extends Exception {

        private static final long serialVersionUID = 1L;

        public final DeviceUpgradeError error;

        public DeviceUpgradeException(DeviceUpgradeError error) {
            super("Device upgrade error: " + error);
            this.error = error;
        }
    }
}
