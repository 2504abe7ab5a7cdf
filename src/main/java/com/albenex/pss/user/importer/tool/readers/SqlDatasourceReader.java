/*
 * Runs up to nine select queries of the configured SQL source over one JDBC connection and turns
 * each result row into user and group entries, kept in an insertion-ordered map keyed by each
 * entry's key identifier. connectAndReadData calls readQuery once per query. readQuery turns the
 * column labels into the header index ReaderUtil uses and hands each row to a RowHandler. The
 * handler either stores a new entry through put or adds roles, relationships or WiFi networks to
 * entries already in the map. initialiseConnectionFromConfiguration must be called first, and the
 * connection is closed at the end of the run.
 */
package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.model.SqlConnection;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads users and groups from the configured SQL data source by running its select queries. Each
 * query's column labels are read like CSV headers (username, displayname, rolename, memberof,
 * ssid, ...): users and groups first, then roles, relationships and WiFi networks of the users and
 * groups already read.
 */
public class SqlDatasourceReader {
    private static final Log LOG = Log.makeLog();

    private final State userImportState;
    private final DataValidator dataValidator;
    /**
     * Holds the lower-cased, trimmed names read so far. The users and groups queries share it, so
     * a group named like a user (in any case) is reported as a duplicate.
     */
    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    private final Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();
    /**
     * Set by initialiseConnectionFromConfiguration and closed by connectAndReadData, so one
     * connection serves one run.
     */
    private Connection connection;

    public SqlDatasourceReader(State userImportState) {
        this.userImportState = userImportState;
        this.dataValidator = new DataValidator(userImportState);
    }

    public void initialiseConnectionFromConfiguration(Connection connection) {
        this.connection = connection;
    }

    /**
     * Runs the configured queries (those left empty are skipped) and closes the connection.
     */
    public void connectAndReadData() {
        SqlConnection sqlConnection = userImportState.getConfiguration().getSqlConnection();
        sqlConnection.mapDefaultValues();
        // One defaults map serves the user, group and WiFi handlers; roles and relationships rows
        // get no defaults.
        Map<String, String> defaults = sqlConnection.getDefaultValues();
        try {
            // Users and groups must be read first: the later handlers only find entries already in
            // userOrGroupsMap, so a row naming someone not read yet is reported as not defined.
            readQuery("users", sqlConnection.getUserSelectQuery(), (reader, line, headers) -> put(
                    reader.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, line, UserOrGroup.PssUserType.USER, defaults, headers)));
            readQuery("groups", sqlConnection.getGroupSelectQuery(), (reader, line, headers) -> put(
                    reader.processUserOrGroup(userOrGroupsMap, uniqueUserGroupNames, line, UserOrGroup.PssUserType.GROUP, defaults, headers)));
            readQuery("roles", sqlConnection.getRoleSelectQuery(),
                    (reader, line, headers) -> reader.processRoles(userOrGroupsMap, line, headers));
            // The five relationship queries share one handler, and each adds to the entry's sets,
            // so a person named in several queries gets the union.
            for (String query : new String[] {sqlConnection.getMemberOfSelectQuery(), sqlConnection.getAutoshareSelectQuery(),
                    sqlConnection.getVideoshareSelectQuery(), sqlConnection.getIncidentshareSelectQuery(),
                    sqlConnection.getSupervisedSelectQuery()}) {
                readQuery("relationships", query, (reader, line, headers) -> reader.processRelationships(userOrGroupsMap, line, headers));
            }
            readQuery("WiFi networks", sqlConnection.getWifiNetworkSelectQuery(),
                    (reader, line, headers) -> reader.processWiFis(userOrGroupsMap, line, defaults, headers));
        } catch (SQLException e) {
            userImportState.addError("An error has occurred while reading the SQL data source: " + e.getMessage(), true);
            LOG.trace(e, e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.trace(e, e.getMessage());
            }
        }
    }

    private interface RowHandler {
        void handle(ReaderUtil reader, int lineCounter, Map<String, Integer> headers);
    }

    private void readQuery(String name, String query, RowHandler handler) throws SQLException {
        if (StringsUtil.isNullOrWhiteSpace(query)) {
            return;
        }
        LOG.info("Reading " + name + " from the SQL data source...");
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            String[] labels = new String[metaData.getColumnCount()];
            for (int i = 0; i < labels.length; i++) {
                // JDBC columns are 1-based. Labels follow SQL aliases, so SELECT login AS username
                // gives the header username.
                labels[i] = metaData.getColumnLabel(i + 1);
            }
            Map<String, Integer> headers = new HashMap<>();
            // The present-columns map is thrown away. Labels are lower-cased without spaces and
            // the first of two equal labels wins, e.g. login AS username, name AS "Display Name"
            // give {username=0, displayname=1}.
            dataValidator.checkIfHeadersExist(labels, new HashMap<>(), headers);

            // Rows are counted from 1 within each query, so the "Line n" of an error is the row's
            // position in that query's result.
            int lineCounter = 0;
            while (resultSet.next()) {
                lineCounter++;
                String[] values = new String[labels.length];
                for (int i = 0; i < values.length; i++) {
                    // SQL NULL gives null, which readValue treats as empty and replaces with the
                    // column default when there is one.
                    values[i] = resultSet.getString(i + 1);
                }
                handler.handle(new ReaderUtil(values, userImportState), lineCounter, headers);
            }
        }
    }

    private void put(UserOrGroupData userOrGroupData) {
        // Entries without a key identifier are dropped. An entry with the same key replaces the
        // earlier one and keeps that one's position in the map.
        if (userOrGroupData != null && userOrGroupData.getKeyIdentifier() != null) {
            userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }
}
