package com.albenex.pss.manager.hibernate;

import java.util.Set;

import org.hibernate.boot.model.relational.SimpleAuxiliaryDatabaseObject;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.PostgreSQLDialect;

/**
 * An extra database object (such as an index Hibernate cannot declare) given as create and drop
 * SQL in SQL Server form. On PostgreSQL "drop index name on table" becomes "drop index name".
 */
public class DialectAwareSimpleAuxiliaryDatabaseObject extends SimpleAuxiliaryDatabaseObject {

    public DialectAwareSimpleAuxiliaryDatabaseObject(String createSql, String dropSql) {
        super(Set.of(), null, null, new String[] {createSql}, new String[] {dropSql}, false);
    }

    @Override
    public String[] sqlDropStrings(SqlStringGenerationContext context) {
        String[] drops = super.sqlDropStrings(context);
        if (context.getDialect() instanceof PostgreSQLDialect) {
            for (int i = 0; i < drops.length; i++)
                drops[i] = drops[i].replaceFirst("(?i)^(\\s*drop\\s+index\\s+\\S+)\\s+on\\s+\\S+\\s*$", "$1");
        }
        return drops;
    }
}
