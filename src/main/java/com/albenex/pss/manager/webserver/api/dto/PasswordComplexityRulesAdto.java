package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class PasswordComplexityRulesAdto {
    public PasswordComplexityRulesAdto() {
    }
    public PasswordComplexityRulesAdto(java.util.List<java.lang.String> p0) {
    }
}
