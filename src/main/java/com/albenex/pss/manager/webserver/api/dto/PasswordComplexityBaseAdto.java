package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

public class PasswordComplexityBaseAdto {

    public int minLen;

    public boolean requireLowers;

    public boolean requireUppers;

    public boolean requireDigits;

    public boolean requireSpecials;

    public int maxRepeatedChars;

    public boolean isNotUsername;

    public int checkPreviousPasswords;

    /**
     * Copies only the rules a user needs to pick a valid password; the admin-only settings are in
     * PasswordComplexitySetAdto.
     */
    public PasswordComplexityBaseAdto(PasswordComplexity passwordComplexity) {
        minLen = passwordComplexity.getMinLen();  // length of password (minimum allowed)
        requireLowers = passwordComplexity.isConsiderLowers(); // must (one or more) lower case alpha [a-z]
        requireUppers = passwordComplexity.isConsiderUppers(); // must (one or more) upper case alpha [A-Z]
        requireDigits = passwordComplexity.isConsiderDigits(); // must (one or more) numeric [0-9]
        requireSpecials = passwordComplexity.isConsiderSpecials(); // must (one or more) special characters as per configuration
        maxRepeatedChars = passwordComplexity.getMaxRepeatedChars(); // maximum number of times a char can be repeated in a password
        isNotUsername = passwordComplexity.isNotUsername(); // cannot use username in password
        checkPreviousPasswords = passwordComplexity.getCheckPreviousPasswords(); // cannot use a previous password
    }
}
