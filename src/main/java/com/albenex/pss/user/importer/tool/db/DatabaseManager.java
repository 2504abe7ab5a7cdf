/*
 * The methods are meant to be called in order: createDatabase opens the shared connection and
 * fills tableNames, runInteractiveShell may then be used, processInputTableData reads rows into
 * userOrGroupsMap, getUserOrGroupsMap hands that map on, and closeConnection releases the
 * connection. Failures are recorded as errors on the shared State rather than thrown, so callers
 * check that State afterwards. uniqueUserGroupNames and userOrGroupsMap persist across all select
 * queries, so later queries see and can replace what earlier ones produced.
 */
package com.albenex.pss.user.importer.tool.db;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.readers.ad.LocalActiveDirectoryReader;
import com.albenex.pss.user.importer.tool.readers.azure.AzureActiveDirectoryReader;
import com.albenex.pss.user.importer.tool.readers.azure.AzureActiveDirectoryResponse;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.albenex.pss.user.importer.tool.writers.CSVWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;

/**
 * The advanced mapping mode: every configured source table (a CSV file, Azure AD or a local
 * directory) is loaded into an in-memory SQL database, the configured SQL commands are run on it
 * (optionally followed by an interactive SQL shell), and the configured select queries turn its
 * tables into users, groups, roles and relationships. All columns are text. A directory source
 * gives three tables: NAME_users, NAME_groups and NAME_groupmembers.
 */
public class DatabaseManager {
    private static final Log LOG = Log.makeLog();

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes.
     * CASE_INSENSITIVE_IDENTIFIERS lets configured SQL name tables and columns in any case.
     */
    private static final String DATABASE_URL = "jdbc:h2:mem:user-import-tool;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private final State userImportState;
    private final DatabaseMapping databaseMapping;
    private final DataValidator dataValidator;
    /**
     * Shared by every users and groups query, so its contents carry over from one select query to
     * the next.
     */
    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    /**
     * Keyed by each record's key identifier; a later row with the same key replaces the entry but
     * keeps its original insertion position.
     */
    private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();
    /**
     * Holds only tables created from configured sources, and only after they were filled; tables
     * made by the SQL commands are not listed, printed or dumped.
     */
    private final List<String> tableNames = new ArrayList<>();
    /**
     * Null until createDatabase runs, and again after closeConnection.
     */
    private Connection connection;

    public DatabaseManager(State userImportState) {
        this.userImportState = userImportState;
        this.databaseMapping = userImportState.getConfiguration().getDatabaseMapping();
        this.dataValidator = new DataValidator(userImportState);
    }

    /**
     * Creates the database, loads every source table and runs the configured SQL commands.
     */
    public void createDatabase() {
        // Any exception stops the remaining loading, commands, printing and dumping at that point;
        // the tables already built stay in the database.
        try {
            connection = DriverManager.getConnection(DATABASE_URL);
            if (databaseMapping.getTableMappings() != null) {
                for (DatabaseMapping.TableMapping mapping : databaseMapping.getTableMappings()) {
                    loadTable(mapping);
                }
            }
            // Commands run in configured order, after all sources are loaded, so they can refer to
            // any source table; a failing command skips those after it.
            if (databaseMapping.getSqlCommands() != null) {
                for (DatabaseMapping.SqlCommand command : databaseMapping.getSqlCommands()) {
                    LOG.info("Running SQL command: " + command.getSqlCommand());
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(command.getSqlCommand());
                    }
                }
            }
            if (databaseMapping.getPrintTableData()) {
                for (String table : tableNames) {
                    printQuery("SELECT * FROM " + quote(table));
                }
            }
            if (!StringsUtil.isNullOrWhiteSpace(databaseMapping.getDumpFileDir())) {
                for (String table : tableNames) {
                    dumpTable(table);
                }
            }
        } catch (Exception e) {
            userImportState.addError("An error has occurred while building the mapping database: " + e.getMessage(), true);
            LOG.trace(e, e.getMessage());
        }
    }

    /**
     * File, Azure and local directory flags are checked independently, so one mapping may load
     * from more than one source; the file gives table NAME, a directory gives NAME_users,
     * NAME_groups and NAME_groupmembers.
     */
    private void loadTable(DatabaseMapping.TableMapping mapping) throws Exception {
        String name = mapping.getName();
        if (!StringsUtil.isNullOrWhiteSpace(mapping.getFromFilePath())) {
            LOG.info("Loading table " + name + " from " + mapping.getFromFilePath());
            // BOMInputStream drops a leading byte order mark so it doesn't become part of the
            // first header; the path is trimmed first.
            try (com.opencsv.CSVReader reader = new CSVReaderBuilder(new InputStreamReader(
                    new BOMInputStream(new FileInputStream(mapping.getFromFilePath().trim())), StandardCharsets.UTF_8)).build()) {
                // The first record is the header row; for an empty file it is null, which yields
                // zero columns, so the table is skipped with a warning.
                String[] headers = reader.readNext();
                List<String[]> rows = new ArrayList<>();
                String[] row;
                while ((row = reader.readNext()) != null) {
                    rows.add(row);
                }
                createAndFillTable(name, headers == null ? new String[0] : headers, rows);
            }
        }
        if (mapping.isFromAzureActiveDirectory()) {
            LOG.info("Loading table " + name + " from Azure Active Directory");
            loadDirectory(name, new AzureActiveDirectoryReader(userImportState).fetchUsersAndGroups(mapping.getAzureMapping()));
        }
        if (mapping.isFromLocalActiveDirectory()) {
            LOG.info("Loading table " + name + " from the local Active Directory");
            loadDirectory(name, new LocalActiveDirectoryReader(userImportState).fetchUsersAndGroups(mapping.getActiveDirectoryMapping()));
        }
    }

    private void loadDirectory(String name, AzureActiveDirectoryResponse response) throws SQLException {
        createAndFillTable(name + "_users", response.users);
        createAndFillTable(name + "_groups", response.groups);
        createAndFillTable(name + "_groupmembers", response.groupMembers);
    }

    /**
     * The columns are the union of keys over all objects, in first-seen order. Example: {a:1} and
     * {a:2,b:"x"} give columns a,b and rows ["1",null] and ["2","x"]. An empty collection gives no
     * columns, so no table.
     */
    private void createAndFillTable(String name, Collection<JsonObject> objects) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        for (JsonObject object : objects) {
            columns.addAll(object.keySet());
        }
        String[] headers = columns.toArray(new String[0]);
        List<String[]> rows = new ArrayList<>();
        for (JsonObject object : objects) {
            String[] row = new String[headers.length];
            for (int i = 0; i < headers.length; i++) {
                JsonElement value = object.get(headers[i]);
                // Strings, numbers and booleans become their plain text (1 becomes "1"); arrays
                // and nested objects are stored as their JSON text; a missing key or JSON null
                // becomes SQL NULL.
                row[i] = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
            rows.add(row);
        }
        createAndFillTable(name, headers, rows);
    }

    /**
     * Every column is VARCHAR. Headers must stay distinct after trimming and lower-casing, because
     * CREATE TABLE is built with exactly one column per header.
     */
    private void createAndFillTable(String name, String[] headers, List<String[]> rows) throws SQLException {
        if (headers.length == 0) {
            LOG.warn("Table " + name + " has no columns; it is not created");
            return;
        }
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(name)).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(name)).append(" VALUES (");
        for (int i = 0; i < headers.length; i++) {
            // Example: header " First Name" becomes column "first name", which a query must quote
            // because of the space.
            create.append(i == 0 ? "" : ", ").append(quote(headers[i].trim().toLowerCase())).append(" VARCHAR");
            insert.append(i == 0 ? "?" : ", ?");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(")").toString());
        }
        try (PreparedStatement statement = connection.prepareStatement(insert.append(")").toString())) {
            for (String[] row : rows) {
                for (int i = 0; i < headers.length; i++) {
                    // Short rows are padded with NULL and extra values are dropped. Example: three
                    // headers and row ["a"] insert "a", NULL, NULL.
                    statement.setString(i + 1, i < row.length ? row[i] : null);
                }
                statement.addBatch();
            }
            // All rows go in as one batch once every row has been added.
            statement.executeBatch();
        }
        // Recorded only after both CREATE and INSERT succeed, so printing and dumping never reach
        // a half-built table.
        tableNames.add(name);
        LOG.info("Table " + name + " loaded with " + rows.size() + " rows");
    }

    /**
     * A quoted SQL identifier; inner quotes are doubled.
     */
    private static String quote(String identifier) {
        // Example: my"t becomes "my""t", so any table or column name stays a single identifier.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Reads SQL statements from the console and prints their results until "exit" (or the end of
     * input).
     */
    public void runInteractiveShell() {
        LOG.info("Interactive SQL shell. Tables: " + tableNames + ". Type 'exit' to continue the import.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = console.readLine()) != null) {
                String sql = line.trim();
                // "exit" and "quit" both end the shell, in any case.
                if (sql.equalsIgnoreCase("exit") || sql.equalsIgnoreCase("quit")) {
                    break;
                }
                if (sql.isEmpty()) {
                    continue;
                }
                // Each input line is run as one whole statement; an SQL error is logged and the
                // shell goes on reading.
                try (Statement statement = connection.createStatement()) {
                    // execute returns true when the statement produced a result set, such as a
                    // SELECT; otherwise the update count is reported.
                    if (statement.execute(sql)) {
                        try (ResultSet resultSet = statement.getResultSet()) {
                            printResultSet(resultSet);
                        }
                    } else {
                        LOG.info(statement.getUpdateCount() + " rows changed");
                    }
                } catch (SQLException e) {
                    LOG.error("SQL error: " + e.getMessage());
                }
            }
        } catch (java.io.IOException e) {
            LOG.error("Cannot read the console: " + e.getMessage());
        }
    }

    /**
     * Runs the configured select queries and reads their rows (columns named like CSV headers) as
     * users, groups, roles or relationships.
     */
    public void processInputTableData() {
        // Does nothing unless createDatabase has opened a connection that closeConnection has not
        // yet released.
        if (connection == null || databaseMapping.getSelectQueries() == null) {
            return;
        }
        for (DatabaseMapping.SelectQuery selectQuery : databaseMapping.getSelectQueries()) {
            DatabaseMapping.SelectQuery.ImportType importType = selectQuery.getImportInto();
            LOG.info("Reading " + importType + " with: " + selectQuery.getSelectQuery());
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(selectQuery.getSelectQuery())) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                // Column labels, not names, are used, so an "AS" alias in the select query sets
                // the header the row readers see.
                String[] labels = new String[metaData.getColumnCount()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = metaData.getColumnLabel(i + 1);
                }
                Map<String, Integer> headers = new HashMap<>();
                // headers starts empty and is handed to checkIfHeadersExist, then the same map is
                // passed to every row of this query.
                dataValidator.checkIfHeadersExist(labels, new HashMap<>(), headers);
                // Counts rows from 1 and restarts for each select query.
                int lineCounter = 0;
                while (resultSet.next()) {
                    lineCounter++;
                    String[] values = new String[labels.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = resultSet.getString(i + 1);
                    }
                    ReaderUtil readerUtil = new ReaderUtil(values, userImportState);
                    UserOrGroupData data;
                    if (importType.isUsersData()) {
                        data = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter,
                                UserOrGroup.PssUserType.USER, null, headers);
                    } else if (importType.isGroupsData()) {
                        data = readerUtil.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, lineCounter,
                                UserOrGroup.PssUserType.GROUP, null, headers);
                    } else if (importType.isRolesData()) {
                        data = readerUtil.processRoles(userOrGroupsMap, lineCounter, headers);
                    } else {
                        data = readerUtil.processRelationships(userOrGroupsMap, lineCounter, headers);
                    }
                    // Rows giving no data or no key are not stored; a repeated key overwrites the
                    // earlier record, so later queries win.
                    if (data != null && data.getKeyIdentifier() != null) {
                        userOrGroupsMap.put(data.getKeyIdentifier(), data);
                    }
                }
            } catch (SQLException e) {
                // A failed query is recorded and the next query still runs; rows read before the
                // failure stay in the map.
                userImportState.addError("The select query for " + importType + " failed: " + e.getMessage(), true);
                LOG.trace(e, e.getMessage());
            }
        }
    }

    private void printQuery(String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            LOG.info(sql);
            printResultSet(resultSet);
        }
    }

    /**
     * A null value is printed as the text "null", because String.join writes null elements that
     * way.
     */
    private static void printResultSet(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> header = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            header.add(metaData.getColumnLabel(i));
        }
        LOG.info(String.join(" | ", header));
        int count = 0;
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.add(resultSet.getString(i));
            }
            LOG.info(String.join(" | ", row));
            count++;
        }
        LOG.info(count + " rows");
    }

    /**
     * Writes the table to DIR/TABLE.csv under the trimmed dump folder, with the column labels as
     * the header row and NULL values passed on as null.
     */
    private void dumpTable(String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM " + quote(table))) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            String[] headers = new String[metaData.getColumnCount()];
            for (int i = 0; i < headers.length; i++) {
                headers[i] = metaData.getColumnLabel(i + 1);
            }
            List<String[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                String[] row = new String[headers.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getString(i + 1);
                }
                rows.add(row);
            }
            CSVWriter.writeOutputFile(headers, rows, new File(databaseMapping.getDumpFileDir().trim(), table + ".csv").getPath());
        }
    }

    /**
     * The live map, which later select queries keep changing.
     */
    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }

    /**
     * A second call returns at once because connection is already null. A close error is only
     * logged, and with DB_CLOSE_DELAY=-1 the in-memory tables outlive the connection.
     */
    public void closeConnection() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.trace(e, e.getMessage());
        }
        connection = null;
    }
}
