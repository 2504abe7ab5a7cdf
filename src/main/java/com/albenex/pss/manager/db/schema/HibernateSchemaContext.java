/*
 * Upgrades an existing database schema along a chain of legacy upgraders until it reaches the
 * legacy final schema. The planning call reads the stored fingerprint and application version,
 * decides whether an upgrade is needed and which upgrader starts it, and packs all of that into
 * UpgradeRequirements. The execution call takes those requirements and walks the upgrader's
 * snapshot chain, diffing each step's schema against the previous one and applying the diff. It
 * then bridges to the final schema if the chain stopped short. Every step runs on one connection
 * with auto-commit off, so the whole upgrade commits or rolls back as a single unit.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.db.LegacySchemaUpgradePath;
import com.albenex.pss.manager.hibernate.ApplicationInfoRepository;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaInfo;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DatabaseSnapshotUpgrader;
import com.albenex.pss.manager.schema.GenericUpgrader;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.SchemaDiff;
import com.albenex.pss.manager.schema.SchemaGrant;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.schema.Upgrader;
import com.albenex.pss.manager.schema.UpgraderSet;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Context for handling Hibernate based database schema migrations.
 */
public class HibernateSchemaContext {
    private static final Log LOG = Log.makeLog();
    /**
     * Schema name used both when parsing DDL and when reading the live schema, so parsed and live
     * schemas are compared under the same name.
     */
    private final String schemaName;
    private final SchemaInfoRepository schemaInfoRepository;
    private final ApplicationInfoRepository applicationInfoRepository;

    /**
     * Creates a new instance.
     *
     * @param schemaName the schema name of the target database
     * @param schemaInfoRepository   the repository for interacting with database schema info
     * @param applicationInfoRepository   the repository for interacting with database application info
     */
    public HibernateSchemaContext(final String schemaName,
                                  final SchemaInfoRepository schemaInfoRepository,
                                  final ApplicationInfoRepository applicationInfoRepository) {
        this.schemaName = schemaName;
        this.schemaInfoRepository = schemaInfoRepository;
        this.applicationInfoRepository = applicationInfoRepository;
    }

    /**
     * Checks if the schema needs to be upgraded.
     *
     * @param connection the database connection
     * @param upgraders a set of all available upgraders
     * @param targetFingerprint the target schema's fingerprint
     * @return the upgrade requirements
     * @throws SQLException       on unhandled SQL exception
     * @throws SchemaUpgradeFailed if schema can't be upgraded
     */
    UpgradeRequirements checkIfUpgradeRequired(final Connection connection,
                                               final UpgraderSet upgraders,
                                               final String targetFingerprint)
            throws SQLException, SchemaUpgradeFailed {
        // Auto-commit is switched off before any reads, and this method leaves the connection in
        // that mode when it returns.
        connection.setAutoCommit(false);

        // The target schema always comes from the legacy path's final DDL, joined line by line.
        // targetFingerprint only labels that schema and drives the comparisons.
        final Schema newSchema = parseSchemaDdl(StringUtil.join(LegacySchemaUpgradePath.getFinalSchema(),
                                                                System.lineSeparator()),
                                                targetFingerprint,
                                                this.schemaName);

        return checkSchemaUpgradeRequired(connection, upgraders, newSchema, targetFingerprint);
    }

    /**
     * Parse a schema from a DDL string, given a database fingerprint.
     *
     * @param newSchemaDdl  the schema DDL
     * @param fingerprint   the schema fingerprint
     * @param schemaName    the schema name of the target database
     * @return the parsed schema
     * @throws SchemaUpgradeFailed if the schema could not be parsed
     */
    private static Schema parseSchemaDdl(final String newSchemaDdl, final String fingerprint, final String schemaName) throws SchemaUpgradeFailed {
        // Any exception from parsing or from adding grants, checked or unchecked, is logged with
        // the fingerprint. It is then rethrown as SchemaUpgradeFailed with no application version
        // or fingerprint attached, and the fingerprint argument serves only that log line.
        try {
            final Schema schema = SchemaParser.createSchema(newSchemaDdl, schemaName);
            // Ensures the parsed schema carries the basic grants even when the DDL omits them.
            SchemaGrant.addBasicSchemaGrantsToSchemaIfMissing(schema);
            return schema;
        } catch (final Exception e) {
            LOG.error(e, "Error parsing schema %s", fingerprint);
            throw new SchemaUpgradeFailed("New Schema could not be parsed: " + e.getMessage(), null, null);
        }
    }

    /**
     * Parses the final schema of the legacy upgrade path.
     *
     * @param schemaName the schema name of the target database
     * @return The final schema
     * @throws SchemaUpgradeFailed if the schema could not be parsed
     */
    public static Schema getFinalSchema(final String schemaName) throws SchemaUpgradeFailed {
        // Builds the same target schema that checkIfUpgradeRequired uses, labelled with the legacy
        // final fingerprint, without touching a database.
        return parseSchemaDdl(StringUtil.join(LegacySchemaUpgradePath.getFinalSchema(), System.lineSeparator()),
                              LegacySchemaUpgradePath.getFinalFingerprint(),
                              schemaName);
    }

    /**
     * Checks if the schema needs to be upgraded.
     *
     * @param connection the database connection
     * @param upgraders a set of all available upgraders
     * @param newSchema the target schema
     * @param newFingerprint the target schema's fingerprint
     * @return the upgrade requirements
     * @throws SQLException       on unhandled SQL exception
     * @throws SchemaUpgradeFailed if schema can't be upgraded
     */
    private UpgradeRequirements checkSchemaUpgradeRequired(final Connection connection,
                                                           final UpgraderSet upgraders,
                                                           final Schema newSchema,
                                                           final String newFingerprint)
            throws SQLException, SchemaUpgradeFailed {
        // The fingerprint and the last accessing application version are read up front so that
        // every failure below can report them.
        final SchemaInfo schemaInfo = schemaInfoRepository.get(connection);
        final String oldFingerprint = schemaInfo.getFingerprint();
        final String previousApplicationVersion = applicationInfoRepository.get(connection).getRecentlyAccessedByVersion();

        // Only read the schema from the database when the fingerprints differ
        final Schema currentSchema = StringUtil.areEqual(oldFingerprint, newFingerprint) ? newSchema : getCurrentSchema(connection);

        // Checked even when the fingerprints already match, so this call fails whenever the
        // upgrader set does not end at the target. Example: with target "B" and upgraders ending
        // at "A", it throws for a database already at "B" too.
        if (!newFingerprint.equals(upgraders.getFinalFingerprint())) {
            // Log the diffs before failing
            getSchemaDiffs(currentSchema, oldFingerprint, newSchema, newFingerprint, null);
            LOG.info("Upgraders do not match schema; target fingerprint %s, last upgrade finger print %s", newFingerprint, upgraders.getFinalFingerprint());
            // This exception carries the target fingerprint, whereas the failures in
            // findRequiredUpgrader carry the stored one.
            throw new SchemaUpgradeFailed(Brand.getManagerName() + " cannot upgrade the database, as the latest upgrader " +
                    upgraders.getFinalFingerprint() + " does not match the target schema " + newFingerprint + ".",
                    previousApplicationVersion, newFingerprint);
        }

        // Any difference takes the upgrade path, including a stored value that no upgrader knows;
        // in that case the lookup below fails.
        if (!StringUtil.areEqual(oldFingerprint, newFingerprint)) {
            final Upgrader upgrader = findRequiredUpgrader(upgraders,
                                                           currentSchema,
                                                           newSchema,
                                                           oldFingerprint,
                                                           newFingerprint,
                                                           previousApplicationVersion);
            // The requirements hold everything the later upgrade needs, so execution does not
            // repeat these reads.
            return UpgradeRequirements.forUpgradeSchema(newFingerprint,
                                                        oldFingerprint,
                                                        newSchema,
                                                        currentSchema,
                                                        upgrader,
                                                        previousApplicationVersion);
        }

        // Stored fingerprint already matches the target, so no upgrade is needed.
        return UpgradeRequirements.none();
    }

    /**
     * Upgrade the schema to the latest version if required.
     *
     * @param connection the database connection
     * @param requirements the upgrade requirements
     *
     * @throws SQLException       on unhandled SQL exception
     * @throws SchemaCreateFailed  if schema create fails
     * @throws SchemaUpgradeFailed if the schema upgrade fails
     */
    void upgradeSchemaIfRequired(final Connection connection, final UpgradeRequirements requirements)
            throws SQLException, SchemaCreateFailed, SchemaUpgradeFailed {
        // Does nothing for requirements built by none(), so callers may pass either kind of
        // requirements.
        if (requirements.upgradeRequired) {
            upgradeToLatestSchema(connection, requirements);
        }
    }


    /**
     * Finds the upgrader required to upgrade the schema to the latest version.
     *
     * @param upgraders               the list of upgraders
     * @param currentSchema           the current Schema
     * @param newSchema               the new Schema
     * @param oldFingerprint          the old fingerprint
     * @param newFingerprint          the new fingerprint
     * @param previousApplicationVersion the application version that last accessed the database
     * @return upgrader required to upgrade the schema to the latest version
     * @throws SchemaUpgradeFailed if no upgrader is found or it targets a different fingerprint than the code expects
     */
    private Upgrader findRequiredUpgrader(final UpgraderSet upgraders, final Schema currentSchema, final Schema newSchema, final String oldFingerprint, final String newFingerprint, final String previousApplicationVersion) throws SQLException, SchemaUpgradeFailed {
        // Logs the full diff from the live schema to the target before choosing an upgrader, so
        // the log shows the gap even when no upgrader is found.
        getSchemaDiffs(currentSchema, oldFingerprint, newSchema, newFingerprint, null);

        // Upgraders are keyed by the fingerprint they start from, so the stored fingerprint
        // selects the first step.
        final Upgrader upgrader = upgraders.getUpgraderForFingerprint(oldFingerprint);

        if (upgrader == null) {
            // Raised when the stored fingerprint has no registered upgrader, for example a
            // database written by an unrecognised version.
            throw new SchemaUpgradeFailed(Brand.getManagerName() + " does not know how to upgrade the database.", previousApplicationVersion, oldFingerprint);
        }

        // Sanity check: make sure chosen upgrade actually brings the schema fingerprint to the code's expected value

        final String upgraderTargetFingerprint = upgrader.getTargetFingerprint();

        // The chosen upgrader's target must equal the code's fingerprint. Example: stored "A", the
        // upgrader for "A" targets "B", and the code expects "C", so this throws.
        if (!newFingerprint.equals(upgraderTargetFingerprint)) {
            throw new SchemaUpgradeFailed("Upgrade does not target the current schema: upgrader targets " + upgraderTargetFingerprint + " but code fingerprint is " + newFingerprint, previousApplicationVersion, oldFingerprint);
        }

        return upgrader;
    }

    /**
     * Perform the upgrade to the latest schema.
     *
     * @param connection              the database connection
     * @param requirements the upgrade requirements
     * @throws SchemaUpgradeFailed if upgrade fails
     * @throws SQLException        on unhandled SQL exception
     */
    private void upgradeToLatestSchema(final Connection connection, final UpgradeRequirements requirements)
            throws SchemaUpgradeFailed, SQLException {
        // These three locals advance step by step through the chain, while the requirements object
        // itself is left unchanged.
        Upgrader upgrader = requirements.upgrader;
        Schema currentSchema = requirements.currentSchema;
        String currentFingerprint = requirements.currentFingerprint;

        // Every step of the chain runs in one transaction, which the finally block either commits
        // or rolls back.
        connection.setAutoCommit(false);

        // Set only after every step has succeeded; the finally block uses it to choose between
        // commit and rollback.
        boolean success = false;
        try {
            DatabaseSnapshotUpgrader nextSnapshot;
            // Each upgrader may supply one snapshot, and the loop asks the newly chosen upgrader
            // each time round. Example: u1 yields snapshot B with next upgrader u2, and u2 yields
            // none. The loop then ends at B holding u2, and the final step diffs B to the target
            // using u2.
            while (((nextSnapshot = upgrader.getNextSnapshot()) != null)) {
                final String snapshotFingerprint = nextSnapshot.getSnapshotFingerprint();
                // Snapshot DDL is parsed under the live schema name, the same way as the target
                // schema.
                final Schema snapshotSchema = parseSchemaDdl(StringUtil.join(nextSnapshot.getDatabaseCreationDdl(),
                                                                             System.lineSeparator()),
                                                             snapshotFingerprint,
                                                             this.schemaName);

                //debugging...
                getSchemaDiffs(currentSchema, currentFingerprint, snapshotSchema, snapshotFingerprint, null);

                // This diff is built with the current upgrader, which is also used to check and
                // apply it; the call just above only logs.
                final SchemaDiff schemaDiff = getSchemaDiffs(currentSchema, currentFingerprint, snapshotSchema, snapshotFingerprint, upgrader);
                upgradeSchema(connection, currentFingerprint, snapshotFingerprint, schemaDiff, upgrader);

                // Advances the tracked state so the next diff starts from this snapshot rather
                // than from the original live schema.
                currentFingerprint = snapshotFingerprint;
                // The snapshot takes over the live schema's name, so later diffs compare schemas
                // under one name.
                snapshotSchema.setName(currentSchema.getName());
                currentSchema = snapshotSchema;

                // A null next upgrader ends the chain at once and leaves upgrader null for the
                // final step.
                upgrader = nextSnapshot.getNextUpgrader();
                if (upgrader == null) {
                    break;
                }
            }

            // Bridges the last fingerprint reached to the target when the chain stops short;
            // skipped when the chain already lands on the target.
            if (!StringUtil.areEqual(currentFingerprint, requirements.newFingerprint)) {
                // Perform the final upgrade
                final SchemaDiff schemaDiff = getSchemaDiffs(currentSchema, currentFingerprint, requirements.newSchema, requirements.newFingerprint, upgrader);
                upgradeSchema(connection, currentFingerprint, requirements.newFingerprint, schemaDiff, upgrader);
            }

            // Called on the upgrader found during planning, not on the one the loop ended with.
            requirements.upgrader.setSchema(null, null);

            success = true;
        } catch (final Throwable x) {
            LOG.error(x, "Error upgrading schema");
            throw new SchemaUpgradeFailed("There was an internal error during the database upgrade.",
                                          requirements.previousApplicationVersion,
                                          requirements.currentFingerprint);
        } finally {
            // Runs on both paths. If the commit or rollback throws SQLException, that exception
            // propagates and replaces any exception thrown above.
            if (success) {
                connection.commit();
            } else {
                connection.rollback();
            }
        }
    }

    /**
     * Computes and logs the schema differences between the old and new schema.
     *
     * @param oldSchema      the old schema
     * @param oldFingerprint the old fingerprint
     * @param newSchema      the new schema
     * @param newFingerprint the new fingerprint
     * @param upgrader       the database upgrader
     * @return the schema differences
     */
    private SchemaDiff getSchemaDiffs(final Schema oldSchema, final String oldFingerprint, final Schema newSchema, final String newFingerprint, Upgrader upgrader) {
        if (upgrader == null) {
            upgrader = new GenericUpgrader(newFingerprint) {
                @Override
                public String getNewColumnDefault(final Table table, final Column column) {
                    return null;
                }
            };
        }

        // Computing and printing happen together, so every call logs its diff, including the calls
        // whose diff is then applied.
        final SchemaDiff schemaDiff = new SchemaDiff(oldSchema, newSchema, upgrader);
        LOG.info("Schema diffs from " + oldFingerprint + " to " + newFingerprint + "...");
        schemaDiff.print(null);
        LOG.info("... end");
        return schemaDiff;
    }

    /**
     * Returns the current schema for the database.
     *
     * @param connection the database connection
     * @return the current schema
     * @throws SQLException on unhandled SQL exception
     */
    public Schema getCurrentSchema(final Connection connection) throws SQLException {
        // Reads the live schema through the connection under the configured schema name.
        return new Schema(connection, null, this.schemaName);
    }

    /**
     * Applies a schema upgrade to the database.
     *
     * @param connection      the database connection
     * @param oldFingerprint  the old fingerprint
     * @param newFingerprint  the new fingerprint
     * @param schemaDiff      the schema differences
     * @param upgrader        the database upgrader
     * @throws SQLException       on unhandled SQL exception
     * @throws SchemaUpgradeFailed if upgrade failed
     */
    private void upgradeSchema(final Connection connection,
                               final String oldFingerprint,
                               final String newFingerprint,
                               final SchemaDiff schemaDiff,
                               Upgrader upgrader)
            throws SQLException, SchemaUpgradeFailed {
        // This check only runs when Java assertions are enabled.
        assert upgrader != null;
        // The diff is checked before anything is applied, and the two fingerprints are used only
        // for the log lines.
        schemaDiff.check();
        LOG.info("Upgrading schema from %s to %s...",
                 oldFingerprint,
                 newFingerprint);
        schemaDiff.apply(connection);
        LOG.info("... done");
    }
}
