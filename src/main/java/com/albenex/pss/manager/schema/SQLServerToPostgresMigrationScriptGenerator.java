/*
 * Writes a psql batch that copies the data of a SQL Server database into a PostgreSQL database
 * that already has the schema given (the server creates it on first start). The SQL Server tables
 * are read from the foreign schema named by the psql variable source_schema (for example one
 * imported through a foreign data wrapper); triggers, and with them the foreign keys, are off
 * while each table is emptied and filled with the same-named columns; each sequence then
 * continues after the largest id of the copied tables.
 */
package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SQLServerToPostgresMigrationScriptGenerator {

    private final Schema schema;

    public SQLServerToPostgresMigrationScriptGenerator(Schema schema) {
        this.schema = schema;
    }

    public String generateMigrationBatch() {
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("-- Copies the data of the SQL Server database (seen as the foreign schema :source_schema)").append(nl);
        sb.append("-- into this database, which must already have the schema. Run with psql.").append(nl);
        sb.append("\\set ON_ERROR_STOP on").append(nl);
        sb.append("\\if :{?source_schema}").append(nl).append("\\else").append(nl)
          .append("\\set source_schema mssql").append(nl).append("\\endif").append(nl);
        sb.append("BEGIN;").append(nl);
        sb.append("SET session_replication_role = replica;").append(nl);
        Map<String, Table> tables = new TreeMap<>(schema.getTables());
        List<String> idTables = new ArrayList<>();
        for (Table table : tables.values()) {
            List<String> columns = new ArrayList<>();
            for (Column column : table.getColumns().values()) {
                columns.add(quote(column.getName()));
                if ("id".equals(column.getName()))
                    idTables.add(quote(table.getName()));
            }
            String list = String.join(", ", columns);
            sb.append("DELETE FROM ").append(quote(table.getName())).append(';').append(nl);
            sb.append("INSERT INTO ").append(quote(table.getName())).append(" (").append(list).append(") SELECT ").append(list)
              .append(" FROM :\"source_schema\".").append(quote(table.getName())).append(';').append(nl);
        }
        sb.append("SET session_replication_role = DEFAULT;").append(nl);
        if (!idTables.isEmpty()) {
            StringBuilder maxId = new StringBuilder("SELECT max(id) AS id FROM ").append(idTables.getFirst());
            for (String t : idTables.subList(1, idTables.size()))
                maxId.append(" UNION ALL SELECT max(id) FROM ").append(t);
            for (Sequence sequence : new TreeMap<>(schema.getSequences()).values())
                sb.append("SELECT setval('").append(quote(sequence.getName()).replace("'", "''"))
                  .append("', coalesce((SELECT max(id) FROM (").append(maxId).append(") ids), 0) + 1, false);").append(nl);
        }
        sb.append("COMMIT;").append(nl);
        return sb.toString();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
