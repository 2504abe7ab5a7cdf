/*
 * Each database test builds a fresh PostgreSQL database for one upgrade step and loads the
 * baseline lines for the tables involved. It then runs the undo statements to get the pre-step
 * shape, stores the fingerprint "before" and seeds rows. Next it drives HibernateSchemaContext
 * through that single step, compares the live schema with the parsed target, and runs a row check.
 * The other tests exercise schema reading, DDL parsing, SQL Server DDL generation and where-clause
 * normalization without a database upgrade. DatabaseType is process-wide static state: it is set
 * to POSTGRES before all tests and restored after the one test that switches it.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.schema.AutoCommitScope;
import com.albenex.pss.manager.db.upgrade.AddApiKeys;
import com.albenex.pss.manager.db.upgrade.AddAuditToApiKey;
import com.albenex.pss.manager.db.upgrade.AddGenerationEndTimeAndRenameGenerationTimeInReportJob;
import com.albenex.pss.manager.db.upgrade.ChangeCRSCallIdToString;
import com.albenex.pss.manager.db.upgrade.RemoveExportJobSegments;
import com.albenex.pss.manager.hibernate.JdbcApplicationInfoRepository;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.ForeignKey;
import com.albenex.pss.manager.schema.GenericUpgrader;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.SchemaDiff;
import com.albenex.pss.manager.schema.SchemaGrant;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.schema.UpgraderSet;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.albenex.pss.manager.schema.parser.WhereClauseNormalizer.normalizeWhereClause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Upgrade steps run through HibernateSchemaContext on a scratch PostgreSQL database, one step of each kind. The
 * "after" schema is the part of the Liquibase baseline the step touches; the "before" database is that part with
 * the step undone. After the upgrade the live schema must equal the "after" DDL and the rows must hold what the
 * step says.
 */
class UpgradeStepsTest {
    /**
     * Base JDBC URL; each connection appends a database name, so admin reaches the maintenance
     * database and the tests reach their own scratch database.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Group 1 is the table a baseline line acts on; for "create index i on t" it is t, not the
     * index name. The pattern is anchored and lowercase, and it is matched per line, so only
     * single-line lowercase statements can be selected.
     */
    private static final Pattern SUBJECT = Pattern.compile("^(?:create table|create (?:unique )?index \\w+ on|alter table) (\\w+)");
    /**
     * Only the first referenced table is captured; any line whose first reference is to a table
     * outside the kept set is dropped whole.
     */
    private static final Pattern REFERENCE = Pattern.compile("references (\\w+)");

    /**
     * Callback for seeding and checking rows; unlike a plain Consumer it may throw SQLException.
     */
    private interface Rows {
        void run(Statement st) throws SQLException;
    }

    /**
     * DatabaseType is global, so it is set once for the class; the SQL Server test switches it and
     * puts it back in a finally block.
     */
    @BeforeAll
    static void postgres() {
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
    }

    @Test
    void addedTable() throws Exception {
        // Undo drops api_key. Keeping pss_role lets any api_key baseline line that references it
        // pass the baseline filter.
        upgrade(new AddApiKeys(), Set.of("api_key", "pss_role"), List.of("drop table api_key"), st -> { }, st -> { });
    }

    @Test
    void addedColumnTakesItsDefault() throws Exception {
        // The row is inserted while audit does not exist yet, so the upgrade must fill the
        // existing row; read as text, the expected value is "false".
        upgrade(new AddAuditToApiKey(), Set.of("api_key", "pss_role"), List.of("alter table api_key drop column audit"),
                st -> st.execute("insert into api_key (id, name) values (1, 'k')"),
                st -> assertEquals(List.of("false"), column(st, "select audit::text from api_key")));
    }

    @Test
    void renamedColumnKeepsItsValues() throws Exception {
        // Undo renames the column back and drops the new end-time column. The check joins both
        // columns with '|' and coalesces a null end time to "null", so the start time must keep
        // the inserted value and the new column must start empty.
        upgrade(new AddGenerationEndTimeAndRenameGenerationTimeInReportJob(), Set.of("report_job"),
                List.of("alter table report_job rename column generation_start_time to generation_time",
                        "alter table report_job drop column generation_end_time"),
                st -> st.execute("insert into report_job (id, generation_time) values (1, '2024-05-06 07:08:09')"),
                st -> assertEquals(List.of("2024-05-06 07:08:09|null"),
                        column(st, "select generation_start_time || '|' || coalesce(generation_end_time::text, 'null') from report_job")));
    }

    @Test
    void alteredColumnTypeConvertsValues() throws Exception {
        // Undo makes call_id int8, so the seeded value is a number. getString would read either
        // type, so the conversion itself is proven by the schema comparison in upgrade; the row
        // check proves 42 survives as "42".
        upgrade(new ChangeCRSCallIdToString(), Set.of("crs_import_progress"),
                List.of("alter table crs_import_progress alter column call_id type int8 using call_id::int8"),
                st -> st.execute("insert into crs_import_progress (id, call_id, imported) values (1, 42, true)"),
                st -> assertEquals(List.of("42"), column(st, "select call_id from crs_import_progress")));
    }

    /**
     * Job 5 has two segments, linked to files 100 and 101, and job 6 has none. The expected
     * "5=101" requires job 5 to end up with the file of segment 11, and "6=null" requires a job
     * without segments to stay empty.
     */
    @Test
    void removedTablesWithPreAndPostUpgradeSql() throws Exception {
        // The step names the segment tables only; stand-ins with the columns its SQL reads take their place.
        upgrade(new RemoveExportJobSegments(), Set.of("export_job", "export_profile"),
                List.of("alter table export_job drop column video_file_id",
                        "create table export_job_segment (id int8 not null, export_job_id int8, primary key (id))",
                        "create table export_job_segment_video_file (export_job_segment_id int8 not null, video_file_id int8 not null)"),
                st -> {
                    // Every column named in the insert gets a value; type is written as the
                    // ordinal of FILE, so the row holds the enum by position.
                    st.execute("insert into export_profile (id, acl_enabled, auto_retry_failed_jobs, await_confirmation, default_profile, encrypt,"
                            + " high_priority_check_required, incident_clip_export_tracking, include_commit_file, include_metadata_in_multi_clip_to_zip,"
                            + " max_failed_retries, multi_clip_to_zip, name, overwrite_existing_files, retry_delay_seconds, select_clips, visible, type)"
                            + " values (1, false, false, false, false, false, false, false, false, false, 0, false, 'p', false, 0, false, false, "
                            + ExportProfileType.FILE.ordinal() + ")");
                    st.execute("insert into export_job (id, automatic, content_flags, failed_retry_count, export_profile_id) values (5, false, 0, 0, 1), (6, false, 0, 0, 1)");
                    st.execute("insert into export_job_segment values (10, 5), (11, 5)");
                    st.execute("insert into export_job_segment_video_file values (10, 100), (11, 101)");
                },
                st -> assertEquals(List.of("5=101", "6=null"), column(st, "select id || '=' || coalesce(video_file_id::text, 'null') from export_job order by id")));
    }

    @Test
    void tableReadsOnlyItsOwnColumns() throws Exception {
        // The two table names differ only where the first has an underscore, which a SQL LIKE
        // pattern reads as any one character. The assertion requires a_b's columns to exclude
        // axb's column y.
        admin("drop database if exists pss_upgrade_test_columns", "create database pss_upgrade_test_columns owner pss");
        try (Connection c = DriverManager.getConnection(URL + "pss_upgrade_test_columns", "pss", "pss-local")) {
            try (Statement st = c.createStatement()) {
                st.execute("create table a_b (x int8)");
                st.execute("create table axb (y int8)");
            }
            // Reads the live catalog of the public schema through the open connection, not parsed
            // DDL.
            assertEquals(Set.of("x"), new Schema(c, null, "public").getTables().get("a_b").getColumns().keySet());
        } finally {
            // Runs in finally, so the database is dropped even when the assertion fails.
            admin("drop database if exists pss_upgrade_test_columns");
        }
    }

    @Test
    void inlineReferencesKeepsOnDelete() throws Exception {
        // The reference is written inline with no constraint name. The expected name t_u_id_fkey
        // follows PostgreSQL's table_column_fkey default naming, and the "cascade" delete rule
        // must be kept.
        Schema s = SchemaParser.createSchema("create table u (id int8 not null, primary key (id))\n"
                + "create table t (id int8 not null, u_id int8 references u (id) on delete cascade, primary key (id))", "public");
        assertEquals(new ForeignKey("t_u_id_fkey", List.of("u_id"), "u", List.of("id"), "cascade"),
                s.getTables().get("t").getFkConstraints().get("t_u_id_fkey"));
    }

    @Test
    void retypedPrimaryKeyColumnOnSqlServerMakesTheKeyAgain() throws Exception {
        // The before and after schemas differ only in id's type, int4 against int8, and id is the
        // primary key.
        Schema before = SchemaParser.createSchema("create table t (id int4 not null, primary key (id))", "public");
        Schema after = SchemaParser.createSchema("create table t (id int8 not null, primary key (id))", "public");
        // Minimal step: it marks t as restructured and reports id's new type as BIGINT, "bigint",
        // which drives the column alter in the diff.
        AbstractUpgrader step = new AbstractUpgrader() {
            @Override
            public String[] getNamesOfRestructuredTables() {
                return namesOfRestructuredTables("t");
            }

            @Override
            public AlteredColumnType getAlteredColumnType(Table table, Column column) {
                return new AlteredColumnType(table, column, Types.BIGINT, "bigint", null);
            }
        };
        // SQL Server will not alter a column that a primary key constraint uses. So the expected
        // DDL drops t_pkey, alters id, then adds the key again, in that order.
        DatabaseType.setDatabaseType(DatabaseType.SQLSERVER);
        try {
            assertEquals(List.of("alter table t drop constraint t_pkey", "alter table t alter column id bigint not null", "alter table t add primary key (id)"),
                    new SchemaDiff(before, after, step).generateDdl());
        } finally {
            DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        }
    }

    @Test
    void whereClauseKeepsBracketsOfEqualPrecedence() throws Exception {
        // Subtraction is not associative: a - b - c is not a - (b - c), so these brackets must
        // survive normalization. "and" is associative, so both forms may normalize alike.
        assertNotEquals(normalizeWhereClause("a - b - c"), normalizeWhereClause("a - (b - c)"));
        assertEquals(normalizeWhereClause("a and b and c"), normalizeWhereClause("a and (b and c)"));
    }

    /** Builds the "before" database, upgrades it with the step as the planner's plan does, and checks it. */
    private static void upgrade(AbstractUpgrader step, Set<String> tables, List<String> undo, Rows fill, Rows check) throws Exception {
        // Copied because Set.of is immutable. schema_info and application_info are always added
        // because the context reads the stored fingerprint and application info from them.
        Set<String> kept = new HashSet<>(tables);
        kept.add("schema_info");
        kept.add("application_info");
        // The same lines both build the database and, unmodified, form the target schema.
        List<String> ddl = baseline(kept);
        // One database per step class, e.g. AddApiKeys gives pss_upgrade_test_addapikeys, so steps
        // never share a database.
        String database = "pss_upgrade_test_" + step.getClass().getSimpleName().toLowerCase();
        // The database is dropped first, so a database left by an interrupted run does not break
        // creation.
        admin("drop database if exists " + database, "create database " + database + " owner pss");
        try (Connection c = DriverManager.getConnection(URL + database, "pss", "pss-local")) {
            try (Statement st = c.createStatement()) {
                // Baseline first, then undo: the undo statements assume the "after" shape exists.
                for (String s : ddl)
                    st.execute(s);
                for (String s : undo)
                    st.execute(s);
                // "before" is the key the step is registered under below, and the step's target
                // fingerprint is "after", so exactly one step applies.
                st.execute("insert into schema_info (id, fingerprint) values (1, 'before')");
                fill.run(st);
            }
            // Parsed from the original lines, before undo, so the target is the "after" shape.
            Schema target = SchemaParser.createSchema(String.join("\n", ddl), "public");
            // Grant lines never pass the baseline filter, which keeps only create and alter
            // statements, so the basic grants are added to the target here.
            SchemaGrant.addBasicSchemaGrantsToSchemaIfMissing(target);
            step.setTargetFingerprint("after");
            UpgraderSet upgraders = new UpgraderSet("after");
            upgraders.add("before", step);

            JdbcSchemaInfoRepository schemaInfo = new JdbcSchemaInfoRepository("public");
            HibernateSchemaContext context = new HibernateSchemaContext("public", schemaInfo, new JdbcApplicationInfoRepository("public"));
            // Reads back the "before" fingerprint inserted above, which selects the registered
            // step.
            String stored = schemaInfo.get(c).getFingerprint();
            UpgradeRequirements requirements = UpgradeRequirements.forUpgradeSchema("after", stored, target,
                    context.getCurrentSchema(c), upgraders.getUpgraderForFingerprint(stored), null);
            try (AutoCommitScope ignored = new AutoCommitScope(c)) {
                context.upgradeSchemaIfRequired(c, requirements);
            }

            // The diff uses a GenericUpgrader only to compare; an empty problem list means the
            // upgraded live schema matches the target.
            assertEquals(List.of(), new SchemaDiff(context.getCurrentSchema(c), target, new GenericUpgrader("after")).getProblems());
            try (Statement st = c.createStatement()) {
                check.run(st);
            }
        } finally {
            admin("drop database if exists " + database);
        }
    }

    /** The baseline statements on the given tables, leaving out foreign keys to other tables. */
    private static List<String> baseline(Set<String> tables) throws Exception {
        String text;
        try (InputStream in = UpgradeStepsTest.class.getClassLoader().getResourceAsStream("main/resources/db/core/baseline-postgresql.sql")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> statements = new ArrayList<>();
        // The file is read line by line, so a statement spread over several lines contributes at
        // most its first line.
        for (String line : text.split("\n")) {
            Matcher subject = SUBJECT.matcher(line);
            Matcher reference = REFERENCE.matcher(line);
            if (subject.find() && tables.contains(subject.group(1)) && (!reference.find() || tables.contains(reference.group(1))))
                statements.add(line.replaceAll(";\\s*$", ""));
        }
        return statements;
    }

    /**
     * First column of each row, in result order; SQL nulls come back as null entries.
     */
    private static List<String> column(Statement st, String query) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(query)) {
            while (rs.next())
                values.add(rs.getString(1));
        }
        return values;
    }

    /** Runs statements as the local superuser, as the started-service fixture does to make its database. */
    private static void admin(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL + "postgres", "postgres", "");
             Statement st = c.createStatement()) {
            // Creates the pss role once if it is missing, before the given statements, so "create
            // database ... owner pss" and the pss logins can succeed.
            try (ResultSet rs = st.executeQuery("select 1 from pg_roles where rolname = 'pss'")) {
                if (!rs.next())
                    st.execute("create role pss login password 'pss-local'");
            }
            // Run in order on a JDBC connection that is in autocommit mode by default, which
            // create and drop database need because PostgreSQL refuses them inside a transaction
            // block.
            for (String s : statements)
                st.execute(s);
        }
    }
}
