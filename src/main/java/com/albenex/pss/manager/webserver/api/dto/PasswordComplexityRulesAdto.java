package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON listing the password rules that apply to the logged-in user, as text.
 */
public class PasswordComplexityRulesAdto {

    public List<String> rules;

    public PasswordComplexityRulesAdto() {
    }

    public PasswordComplexityRulesAdto(List<String> rules) {
        this.rules = rules;
    }
}
