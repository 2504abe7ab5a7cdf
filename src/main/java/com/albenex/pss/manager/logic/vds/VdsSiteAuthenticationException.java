/*
 * Checked exception for a failed site authentication, holding the reason, also used as the
 * message, and the site controller, which is transient and therefore null after deserialization.
 */
package com.albenex.pss.manager.logic.vds;

public class VdsSiteAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        INVALID_IDENTITY_OR_PASSWORD, WRONG_BASESTATION_RANDOM_ID, WRONG_BASESTATION_UUID, ACCOUNT_DISABLED,
        WRONG_ACCOUNT, TOO_MANY_TIERS
    };

    private final Reason reason;
    private final transient VdsSiteController site;

    public VdsSiteAuthenticationException(Reason reason, VdsSiteController site) {
        super(reason.toString());
        this.reason = reason;
        this.site = site;
    }

    public Reason getReason() {
        return reason;
    }

    public VdsSiteController getSite() {
        return site;
    }
}
