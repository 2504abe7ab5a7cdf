/*
 * Writes a migration script for the given vendor. It generates that vendor's DDL through a fresh
 * configuration, parses it into a Schema with the vendor's default schema resolution, and hands
 * the schema to the matching generator. The thread-local database type is set for the length of
 * the call.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseVendor;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.schema.DefaultSchemaResolver;
import com.albenex.pss.manager.db.schema.HibernateConfigurationWithDdlFactory;
import com.albenex.pss.manager.schema.PostgresToSQLServerMigrationScriptGenerator;
import com.albenex.pss.manager.schema.SQLServerToPostgresMigrationScriptGenerator;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.StringUtil;

import jakarta.validation.constraints.NotNull;

import java.io.Writer;
import java.util.List;

public class HibernateMigrationScriptGenerator {

    private final HibernateConfigurationWithDdlFactory hibernateConfigurationFactory;

    public HibernateMigrationScriptGenerator(HibernateConfigurationWithDdlFactory hibernateConfigurationFactory) {
        this.hibernateConfigurationFactory = hibernateConfigurationFactory;
    }

    public void createMigrationScript(@NotNull Writer writer, @NotNull DatabaseVendor vendor) throws Exception {
        try {
            DatabaseType type = DatabaseContext.createDatabaseType(vendor);
            DatabaseType.setThreadLocalDatabaseType(type);
            List<String> ddl = hibernateConfigurationFactory.create().getDdlForDatabaseType(type);
            // The second argument comes from DefaultSchemaResolver for this vendor, where the
            // checkpoint path passes the literal "ddl".
            Schema schema = SchemaParser.createSchema(StringUtil.join(ddl, System.lineSeparator()), new DefaultSchemaResolver().resolve(vendor));
            switch (vendor) {
                case SQLSERVER:
                    // A SQL Server target gets the Postgres-to-SQL-Server script; a vendor not
                    // listed in the switch leaves the writer untouched.
                    writer.write(new PostgresToSQLServerMigrationScriptGenerator(schema).generateMigrationSQL());
                    break;
                case POSTGRESQL:
                    writer.write(new SQLServerToPostgresMigrationScriptGenerator(schema).generateMigrationBatch());
                    break;
            }
        } finally {
            // Clears the thread-local type to null instead of restoring an earlier value, so a
            // caller that had set one must set it again.
            DatabaseType.setThreadLocalDatabaseType(null);
        }
    }
}
