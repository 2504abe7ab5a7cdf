package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.GenerateSchemaFingerprint;
import com.albenex.pss.manager.schema.UpgraderSet;

import java.util.List;

/**
 * The upgrade path of databases whose schema predates the Liquibase changelog: the DDL of the
 * final legacy schema, its fingerprint, and the upgraders keyed by the fingerprint they start
 * from. This build carries neither the final legacy DDL nor a chain of legacy upgraders, so the
 * final schema is empty and no older fingerprint has an upgrader. A clean database gets its schema
 * from the changelog and never takes this path; a legacy database is refused, because no upgrader
 * is found for its fingerprint.
 */
public final class LegacySchemaUpgradePath {

    private static final List<String> FINAL_SCHEMA = List.of();

    private static final String FINAL_FINGERPRINT = GenerateSchemaFingerprint.getSchemaFingerprint(FINAL_SCHEMA);

    private LegacySchemaUpgradePath() {
    }

    /** The DDL lines of the final legacy schema. */
    public static List<String> getFinalSchema() {
        return FINAL_SCHEMA;
    }

    /** The fingerprint of the final legacy schema. */
    public static String getFinalFingerprint() {
        return FINAL_FINGERPRINT;
    }

    /** The legacy upgraders, ending at the final legacy schema. */
    public static UpgraderSet getUpgrader() {
        return new UpgraderSet(FINAL_FINGERPRINT);
    }

    /** The fingerprint the last legacy upgrader leads to. */
    public static String getLastUpgraderFingerprint() {
        return getUpgrader().getFinalFingerprint();
    }
}
