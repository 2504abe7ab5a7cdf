package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class PasswordComplexityAdto {
    public H3T.PasswordComplexityAdto_primaryPasswordComplexity primaryPasswordComplexity;
    public H3T.PasswordComplexityAdto_alternatePasswordComplexity alternatePasswordComplexity;
    public PasswordComplexityAdto() {
    }
    public PasswordComplexityAdto(com.albenex.pss.manager.model.users.passwords.PasswordComplexity p0, com.albenex.pss.manager.model.users.passwords.PasswordComplexity p1) {
    }
}
