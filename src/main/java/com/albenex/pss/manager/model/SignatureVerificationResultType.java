package com.albenex.pss.manager.model;

/** SKELETON */
public enum SignatureVerificationResultType {
    FAIL_BAD_DIGEST, NOT_VERIFIED, NO_SIGNATURE, VERIFICATION_ERROR;
}
