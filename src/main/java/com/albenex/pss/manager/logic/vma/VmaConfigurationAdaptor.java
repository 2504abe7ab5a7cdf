/*
 * Turns a VmaSecurityConfig into yes/no decisions about device enrollment, verification warnings
 * and locking clients. When the config's enabled flag is false, every decision returns false;
 * otherwise the client or server strictness mode picks the answer. The constructor rejects a null
 * config, so the methods can read it without null checks.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.VmaSecurityConfig;

public class VmaConfigurationAdaptor {
    private final VmaSecurityConfig configuration;

    public VmaConfigurationAdaptor(VmaSecurityConfig configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration field is required");
        }
        this.configuration = configuration;
    }

    public boolean shouldEnrollDevices() {
        return configuration.enabled;
    }

    public boolean shouldShowClientToServerVerificationWarnings() {
        return shouldShowWarningBasedOnMode(configuration.clientStrictness);
    }

    public boolean shouldShowServerToClientVerificationWarnings() {
        return shouldShowWarningBasedOnMode(configuration.serverStrictness);
    }

    /**
     * Shared by both warning checks, so client and server warnings follow the same rule and differ
     * only in which strictness mode they pass in.
     */
    private boolean shouldShowWarningBasedOnMode(VmaSecurityConfig.VmaSecurityMode mode) {
        if (!configuration.enabled) {
            return false;
        }
        // Warnings show for every mode except OPEN, so TRIAL warns even though it never locks
        // clients. A null mode makes this switch throw NullPointerException.
        return switch (mode) {
            case OPEN -> false;
            case TRIAL, NORMAL, STRICT -> true;
        };
    }

    public boolean shouldLockClientsWithFailedServerToClientVerification() {
        if (!configuration.enabled) {
            return false;
        }

        // Locking needs NORMAL or STRICT. For example, TRIAL shows server-to-client warnings but
        // does not lock, and OPEN neither warns nor locks.
        return switch (configuration.serverStrictness) {
            case STRICT, NORMAL -> true;
            case OPEN, TRIAL -> false;
        };
    }
}
