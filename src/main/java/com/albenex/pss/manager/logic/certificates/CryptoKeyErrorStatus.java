package com.albenex.pss.manager.logic.certificates;

/**
 * Why the core crypto key cannot be used: its file is missing, or it does not match the database.
 */
public enum CryptoKeyErrorStatus {
    MISSING,
    WRONG_KEY
}
