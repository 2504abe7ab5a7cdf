/*
 * Generates schema-creation DDL for a database type by building a short-lived Hibernate session
 * factory whose JPA create-script target is an in-memory writer. The output is reduced to trimmed,
 * lower-cased, non-blank lines, then parsed and validated as a Schema, and the schema's DDL is
 * cached per type on this instance. The thread's database type and the dialect property are
 * switched for the generation and put back afterwards.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseEntityRegistry;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.hibernate.HibernateConfiguration;
import com.albenex.pss.database.hibernate.HibernateConnectionPoolSettings;
import com.albenex.pss.database.hibernate.IdentityInterceptor;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class HibernateConfigurationWithDdlProvider extends HibernateConfiguration{
    private static final Log LOG = Log.makeLog();
    /**
     * Per-instance cache keyed by type. It is not synchronised, and a failed generation is never
     * stored.
     */
    private final HashMap<DatabaseType, List<String>> schemaDdlCache = new HashMap<>();
    
    HibernateConfigurationWithDdlProvider(HibernateConnectionPoolSettings hibernateConnectionPoolSettings, DatabaseEntityRegistry entityRegistry, IdentityInterceptor identityInterceptor) {
        super(hibernateConnectionPoolSettings, entityRegistry, identityInterceptor);
    }

    public List<String> getDdlForDatabaseType(DatabaseType type) throws Exception {
        if (schemaDdlCache.containsKey(type)) {
            return schemaDdlCache.get(type);
        }
        // Saved so the finally block can restore the caller's thread-local type; the dialect
        // property is re-derived from the thread-local type both before and after generation.
        DatabaseType currentType = DatabaseType.getThreadLocalDatabaseType();
        try {
            DatabaseType.setThreadLocalDatabaseType(type);

            Properties props = getProperties();
            props.setProperty("hibernate.dialect", HibernateConfiguration.getDialectClassName());

            StringWriter receiver = new StringWriter();
            Properties myProps = new Properties();
            myProps.put("jakarta.persistence.schema-generation.scripts.create-target", receiver);

            addProperties(myProps);
            // Building the factory is what writes the create script into receiver; the factory is
            // closed at once because only the script is needed.
            this.buildSessionFactory().close();

            // Splitting on \r?\n handles both Windows and Unix line endings.
            String[] split = receiver.getBuffer().toString().split("\\r?\\n");
            ArrayList<String> schemaDdl = new ArrayList<>();
            for (String s : split) {
                String trimmedDdl = s.trim().toLowerCase(Locale.ROOT);
                if (!StringUtil.isEmpty(trimmedDdl)) {
                    schemaDdl.add(trimmedDdl);
                }
            }

            Schema schema = SchemaParser.createSchema(StringUtil.join(schemaDdl, System.lineSeparator()), "ddl");
            try {
                schema.checkValid();
            } catch (Throwable t) {
                // The full DDL is logged only when validation fails, and then the original error
                // is rethrown.
                LOG.info("DDL:\n%s", StringUtil.join(schemaDdl, System.lineSeparator()));
                throw t;
            }

            schemaDdlCache.put(type, schema.getDdl());

            return schema.getDdl();
        } finally {
            DatabaseType.setThreadLocalDatabaseType(currentType);
            // set back to old dialect
            Properties props = getProperties();
            props.setProperty("hibernate.dialect", HibernateConfiguration.getDialectClassName());
        }
    }
    
}
