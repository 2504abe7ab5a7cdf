package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

/**
 * Web API JSON for the password rules: the primary set, and the alternate set that roles may
 * require instead.
 */
public class PasswordComplexityAdto {

    public PasswordComplexitySetAdto primaryPasswordComplexity;
    public PasswordComplexitySetAdto alternatePasswordComplexity;

    public PasswordComplexityAdto() {
    }

    public PasswordComplexityAdto(PasswordComplexity primary, PasswordComplexity alternate) {
        this.primaryPasswordComplexity = new PasswordComplexitySetAdto(primary);
        this.alternatePasswordComplexity = new PasswordComplexitySetAdto(alternate);
    }
}
