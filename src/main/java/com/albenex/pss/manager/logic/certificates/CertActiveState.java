package com.albenex.pss.manager.logic.certificates;

/**
 * Whether a stored certificate is the one in use: itself (ACTIVE), as the issuer of the one in use
 * (ACTIVE_PARENT), or not at all.
 */
public enum CertActiveState {
    ACTIVE,
    ACTIVE_PARENT,
    INACTIVE
}
