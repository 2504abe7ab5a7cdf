/*
 * Extends the shared password-rule view with the settings needed to edit the policy: its version,
 * enforcement mode, change intervals, login lockout and temporary-password life. The base
 * constructor copies the common rules first, and then each extra value is read from the same
 * PasswordComplexity.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

public class PasswordComplexitySetAdto extends PasswordComplexityBaseAdto {

    public long version;

    public int minTypes;  // minimum number of required character classes ([a-z],[A-Z],[0-9] and special)

    public boolean enabled; // true for mandatory enforcement of password complexity, false for advice only

    public boolean isAlternate; // true for alternate rules

    public long minPasswordChangeInterval;

    public long maxPasswordChangeInterval;

    public int maxSequentialFailedLogins;

    /**
     * A fixed value of 10 that is not read from the policy; it is sent next to
     * maxSequentialFailedLogins as a reference value.
     */
    public int defaultMaxSequentialFailedLogins = 10;

    public int loginAutolockTimeout;

    /**
     * Also fixed at 10 and sent next to the configured loginAutolockTimeout.
     */
    public int defaultLoginAutolockTimeout = 10;

    public long temporaryPasswordLife;

    public boolean disableAdminPasswordExpiry;

    public PasswordComplexitySetAdto(PasswordComplexity passwordComplexity) {
        super(passwordComplexity);
        // version is copied so the edited settings can be matched to the policy state they were
        // read from.
        version = passwordComplexity.getVersion();
        minTypes = passwordComplexity.getMinTypes();
        enabled = passwordComplexity.isEnabled();
        isAlternate = passwordComplexity.isAlternate();
        minPasswordChangeInterval = passwordComplexity.getMinPasswordChangeInterval();
        maxPasswordChangeInterval = passwordComplexity.getMaxPasswordChangeInterval();
        maxSequentialFailedLogins = passwordComplexity.getMaxSequentialFailedLogins();
        loginAutolockTimeout = passwordComplexity.getLoginAutolockTimeout();
        temporaryPasswordLife = passwordComplexity.getTemporaryPasswordLife();
        disableAdminPasswordExpiry = passwordComplexity.getDisableAdminPasswordExpiry();
    }
}
