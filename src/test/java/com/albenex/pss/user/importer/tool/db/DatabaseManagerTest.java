/*
 * Loads a one-column CSV file into the table named in the mapping, then runs the select query over
 * it to build users. The calls go in order: createDatabase, processInputTableData, then
 * closeConnection. The results are checked after the connection is closed: the error list must be
 * empty, and the user map must hold the row.
 */
package com.albenex.pss.user.importer.tool.db;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.report.State;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DatabaseManager loads a CSV file into a table and reads users with a select query.
 */
class DatabaseManagerTest {

    @Test
    void aSelectQueryMayNameTheLoadedTableAndColumnsUnquoted(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("people.csv"), "Login\r\nuit-sql-user\r\n");
        Path config = Files.writeString(dir.resolve("config.xml"), String.join("\n",
                "<appsettings><databaseMapping>",
                "  <tableMappings><tableMapping name=\"sqlpeople\" fromFilePath=\"" + csv + "\"/></tableMappings>",
                "  <selectQueries><selectQuery importInto=\"users\">SELECT login AS \"User name\" FROM sqlpeople</selectQuery></selectQueries>",
                "</databaseMapping></appsettings>"));
        State state = new State(new Configuration().loadConfiguration(config.toString()));
        DatabaseManager manager = new DatabaseManager(state);
        manager.createDatabase();
        manager.processInputTableData();
        manager.closeConnection();

        assertEquals("[]", state.getUserImportReport().getUserImportError().getErrorList().toString());
        assertEquals("uit-sql-user", manager.getUserOrGroupsMap().get("uit-sql-user").getUserName());
    }
}
