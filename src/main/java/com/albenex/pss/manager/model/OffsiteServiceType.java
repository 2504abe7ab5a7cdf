package com.albenex.pss.manager.model;

/**
 * The outside service an export profile sends exports to, if any. Stored by ordinal.
 */
public enum OffsiteServiceType {
    NONE,
    BOX,
    AUROR,
    EVIDENCE_COM,
    CRYPTSHARE,
    JUSTIZBOX
}
