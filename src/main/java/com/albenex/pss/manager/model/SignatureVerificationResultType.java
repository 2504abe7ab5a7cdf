package com.albenex.pss.manager.model;

/**
 * The outcome of checking a recording's signature. Stored by ordinal.
 */
public enum SignatureVerificationResultType {
    NOT_VERIFIED,
    NO_SIGNATURE,
    FAIL_BAD_DIGEST,
    VERIFICATION_ERROR,
    /** The signature was checked and is good. */
    SUCCESS
}
