package com.albenex.pss.manager.logic.licence;

import java.util.Date;
import java.util.Objects;

/**
 * The licence state of the whole system as shown to users: whether a licence is invalid or expired,
 * an expiry that is coming, the restart state and the capacity breaches.
 */
public class GlobalLicenceExpiryState implements Cloneable {

    /** The coming change that users are warned about. */
    public enum ExpiryState {
        OK,
        INVALIDITY_GRACE_PERIOD_WARN,
        PENDING_EXPIRY_WARN,
        CVM_VALIDITY_EXPIRY_WARN;

        /** True for the states that warn of a coming expiry or invalidity. */
        public boolean isExpiringSoon() {
            return this != OK;
        }
    }

    public ExpiryState expiryState = ExpiryState.OK;

    /** The date the warned change takes effect; set only with a warning state. */
    public Date pendingExpiryDate;

    public boolean invalidLicence;

    public boolean expiredLicence;

    public GlobalLicenceRestartState restartState = GlobalLicenceRestartState.NONE;

    public boolean objectStorageBreach;

    public boolean centralManagerBreach;

    public boolean streamingBreach;

    public boolean clearanceExportBreach;

    public boolean deviceCountBreach;

    public boolean middlewareExportBreach;

    /**
     * True if anything here should be shown to an administrator as a licence warning.
     */
    public boolean hasWarnings() {
        return expiryState != ExpiryState.OK || invalidLicence || expiredLicence
                || restartState != GlobalLicenceRestartState.NONE
                || objectStorageBreach || centralManagerBreach || streamingBreach
                || clearanceExportBreach || deviceCountBreach || middlewareExportBreach;
    }

    public static boolean areEqual(GlobalLicenceExpiryState a, GlobalLicenceExpiryState b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.expiryState == b.expiryState
                && Objects.equals(a.pendingExpiryDate, b.pendingExpiryDate)
                && a.invalidLicence == b.invalidLicence
                && a.expiredLicence == b.expiredLicence
                && a.restartState == b.restartState
                && a.objectStorageBreach == b.objectStorageBreach
                && a.centralManagerBreach == b.centralManagerBreach
                && a.streamingBreach == b.streamingBreach
                && a.clearanceExportBreach == b.clearanceExportBreach
                && a.deviceCountBreach == b.deviceCountBreach
                && a.middlewareExportBreach == b.middlewareExportBreach;
    }

    @Override
    public GlobalLicenceExpiryState clone() {
        try {
            GlobalLicenceExpiryState copy = (GlobalLicenceExpiryState) super.clone();
            copy.pendingExpiryDate = pendingExpiryDate == null ? null : new Date(pendingExpiryDate.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return expiryState + (pendingExpiryDate != null ? " at " + pendingExpiryDate : "")
                + (invalidLicence ? ", invalid licence" : "") + (expiredLicence ? ", expired licence" : "")
                + ", restart " + restartState;
    }
}
