package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.io.Serializable;

/**
 * The outcome of a successful authentication: the audit user and the user, how the user logged in,
 * whether the login is still to be audited, whether it used two-factor authentication or waits for an e-mailed
 * confirmation, and the special login mode flags for the visit.
 */
public class AuthenticateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AuditUser auditUser;

    private final PssUserOrGroup pssUser;

    private boolean auditRequired = true;

    private boolean loggedInWithPassword;

    private boolean loggedInByEmail;

    private boolean loggedInWithTfa;

    private boolean waitingLoginConfirmation;

    private int specialLoginMode;

    /**
     * @param loggedInWithPassword true if the user gave a password (not single sign-on)
     */
    public AuthenticateResult(AuditUser auditUser, PssUserOrGroup pssUser, boolean loggedInWithPassword) {
        this.auditUser = auditUser;
        this.pssUser = pssUser;
        this.loggedInWithPassword = loggedInWithPassword;
    }

    public boolean getLoggedInWithPassword() {
        return loggedInWithPassword;
    }

    public void setLoggedInWithPassword(boolean loggedInWithPassword) {
        this.loggedInWithPassword = loggedInWithPassword;
    }

    /** True once the login was confirmed through the link e-mailed to the user. */
    public boolean isLoggedInByEmail() {
        return loggedInByEmail;
    }

    public void setLoggedInByEmail(boolean loggedInByEmail) {
        this.loggedInByEmail = loggedInByEmail;
    }

    public AuditUser getAuditUser() {
        return auditUser;
    }

    public PssUserOrGroup getPssUser() {
        return pssUser;
    }

    public boolean isAuditRequired() {
        return auditRequired;
    }

    public void setAuditRequired(boolean auditRequired) {
        this.auditRequired = auditRequired;
    }

    public boolean isLoggedInWithTfa() {
        return loggedInWithTfa;
    }

    public void setLoggedInWithTfa(boolean loggedInWithTfa) {
        this.loggedInWithTfa = loggedInWithTfa;
    }

    public boolean isWaitingLoginConfirmation() {
        return waitingLoginConfirmation;
    }

    public void setWaitingLoginConfirmation(boolean waitingLoginConfirmation) {
        this.waitingLoginConfirmation = waitingLoginConfirmation;
    }

    /** Bit flags the visit takes over. */
    public int getSpecialLoginMode() {
        return specialLoginMode;
    }

    public void addSpecialLoginMode(int mode) {
        specialLoginMode |= mode;
    }
}
