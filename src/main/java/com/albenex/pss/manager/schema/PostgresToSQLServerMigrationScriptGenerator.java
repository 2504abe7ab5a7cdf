/*
 * Writes a T-SQL script that copies the data of a PostgreSQL database into a SQL Server database
 * that already has the schema given (the server creates it on first start). The PostgreSQL
 * database is read through a linked server whose name is the sqlcmd variable SourceServer;
 * constraints are switched off while each table is emptied and filled with the same-named columns,
 * then switched on and checked again; each sequence restarts after the value it had in the source.
 */
package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PostgresToSQLServerMigrationScriptGenerator {

    private final Schema schema;

    public PostgresToSQLServerMigrationScriptGenerator(Schema schema) {
        this.schema = schema;
    }

    public String generateMigrationSQL() {
        String nl = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("-- Copies the data of the PostgreSQL database (read through the linked server $(SourceServer))").append(nl);
        sb.append("-- into this database, which must already have the schema. Run with sqlcmd.").append(nl);
        sb.append(":setvar SourceServer POSTGRES").append(nl);
        sb.append("SET NOCOUNT ON;").append(nl);
        sb.append("SET XACT_ABORT ON;").append(nl);
        Map<String, Table> tables = new TreeMap<>(schema.getTables());
        for (String name : tables.keySet())
            sb.append("ALTER TABLE ").append(bracket(name)).append(" NOCHECK CONSTRAINT ALL;").append(nl);
        sb.append("BEGIN TRANSACTION;").append(nl);
        for (Table table : tables.values()) {
            List<String> targetColumns = new ArrayList<>();
            List<String> sourceColumns = new ArrayList<>();
            for (Column column : table.getColumns().values()) {
                targetColumns.add(bracket(column.getName()));
                sourceColumns.add("\"" + column.getName() + "\"");
            }
            sb.append("DELETE FROM ").append(bracket(table.getName())).append(';').append(nl);
            String select = "select " + String.join(", ", sourceColumns) + " from public.\"" + table.getName() + "\"";
            sb.append("INSERT INTO ").append(bracket(table.getName())).append(" (").append(String.join(", ", targetColumns)).append(')')
              .append(" SELECT * FROM OPENQUERY([$(SourceServer)], '").append(select.replace("'", "''")).append("');").append(nl);
        }
        sb.append("COMMIT TRANSACTION;").append(nl);
        for (String name : tables.keySet())
            sb.append("ALTER TABLE ").append(bracket(name)).append(" WITH CHECK CHECK CONSTRAINT ALL;").append(nl);
        Map<String, Sequence> sequences = new TreeMap<>(schema.getSequences());
        if (!sequences.isEmpty())
            sb.append("DECLARE @next bigint;").append(nl);
        for (Sequence sequence : sequences.values()) {
            String select = "select last_value + " + sequence.getIncrementBy() + " as next_value from public.\"" + sequence.getName() + "\"";
            sb.append("SELECT @next = next_value FROM OPENQUERY([$(SourceServer)], '").append(select.replace("'", "''"))
              .append("');").append(nl);
            sb.append("EXEC('ALTER SEQUENCE ").append(bracket(sequence.getName()).replace("'", "''"))
              .append(" RESTART WITH ' + CAST(@next AS varchar(20)));").append(nl);
        }
        return sb.toString();
    }

    private static String bracket(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
