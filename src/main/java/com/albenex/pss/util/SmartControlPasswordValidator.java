package com.albenex.pss.util;

/**
 * Checks a password that the server hands to the SmartControl integration of a device profile
 * before it is stored.
 * <p>
 * Rules: 8 to 64 printable ASCII characters without spaces, with at least one letter and one
 * digit. An empty password (no password) passes.
 */
public final class SmartControlPasswordValidator {

    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 64;

    private SmartControlPasswordValidator() {
    }

    /** @return true when the password may be used; false otherwise (and for null) */
    public static boolean validatePassword(String password) {
        if (password == null) {
            return false;
        }
        if (password.isEmpty()) {
            return true;
        }
        if (password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c <= ' ' || c > '~') {
                return false;
            }
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        return letter && digit;
    }
}
