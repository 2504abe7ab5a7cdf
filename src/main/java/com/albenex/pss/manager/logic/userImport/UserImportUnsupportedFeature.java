package com.albenex.pss.manager.logic.userImport;

/**
 * Thrown when the user import settings ask the user import tool for something it cannot do here;
 * the message names the feature.
 */
public class UserImportUnsupportedFeature extends Exception {
    private static final long serialVersionUID = 1L;

    public UserImportUnsupportedFeature(String message) {
        super(message);
    }
}
