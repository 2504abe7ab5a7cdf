package com.albenex.pss.manager.logic.certificates.importer;

/**
 * What an imported certificate file holds: a CA with its private key that becomes active, or a
 * trust root (certificate only).
 */
public enum ImportType {
    ACTIVE_CA,
    TRUST_ROOT
}
