package com.albenex.pss.manager.schema;

/**
 * An upgrader with no step of its own, naming only the fingerprint it leads to. It serves to
 * compare or print schemas, and to generate DDL from an empty schema.
 */
public class GenericUpgrader extends AbstractUpgrader {

    public GenericUpgrader(String targetFingerprint) {
        super(targetFingerprint);
    }
}
