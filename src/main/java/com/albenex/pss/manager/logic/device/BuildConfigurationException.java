package com.albenex.pss.manager.logic.device;

/**
 * Thrown when a device configuration cannot be built for a device; the error says why.
 */
public class BuildConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Why a configuration could not be built. */
    public enum ConfigurationError {
        IncompatibleVersion
    }

    private final ConfigurationError error;

    public BuildConfigurationException(ConfigurationError error, String message) {
        super(message);
        this.error = error;
    }

    public ConfigurationError getError() {
        return error;
    }
}
