/*
 * The database server for SQL Server. The server itself runs outside the application; when the
 * application manages the database (database.sqlServerManageDb), initialise creates the database
 * named in the connection string, with its files in the given folder, if it does not exist yet.
 * Also holds the SQL Server helpers for password files and connection strings.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PssSqlServerDatabaseServer implements PssDatabaseServer {
    private static final Log LOG = Log.makeLog();

    /** The name of the password file written by createPassFile, in the configuration folder. */
    public static final String PASSWORD_FILE = "pss-sqlserver-pass.conf";

    private static final Pattern DATABASE_NAME = Pattern.compile("(?i)[;:](?:databaseName|database)=([^;]*)");

    private final InitSettings initSettings;
    private final File dbDir;
    private boolean newlyInstalled;

    public PssSqlServerDatabaseServer(InitSettings initSettings, File dbDir) {
        this.initSettings = initSettings;
        this.dbDir = dbDir;
    }

    /** The database name given in a SQL Server JDBC connection string, if any. */
    public static Optional<String> dbNameFromConnectionString(String connectionString) {
        if (connectionString == null)
            return Optional.empty();
        Matcher m = DATABASE_NAME.matcher(connectionString);
        if (!m.find())
            return Optional.empty();
        return Optional.ofNullable(StringUtil.trimToNull(m.group(1)));
    }

    /** Writes the password to the password file in the configuration folder and returns the file. */
    public static File createPassFile(String password) throws IOException {
        File file = new File(OsUtil.getAppConfigDir(), PASSWORD_FILE);
        new PgPassConf(password).write(file);
        OsUtil.setPgPassPermissions(file);
        return file;
    }

    @Override
    public void initialise(String path) throws PssDbInitException {
        if (!initSettings.getSqlServerManageDb())
            return;
        String connectionString = initSettings.getJdbcConnectionString();
        Optional<String> dbName = dbNameFromConnectionString(connectionString);
        if (dbName.isEmpty())
            throw new PssDbInitException("The SQL Server connection string names no database");
        String masterConnectionString = DATABASE_NAME.matcher(connectionString).replaceFirst(";databaseName=master");
        Properties props = new Properties();
        try {
            String password = getPassword(initSettings);
            if (password != null)
                props.put("password", password);
        } catch (IOException e) {
            throw new PssDbInitException("Cannot read the database password file", e);
        }
        try (Connection connection = DriverManager.getConnection(masterConnectionString, props)) {
            boolean exists;
            try (PreparedStatement ps = connection.prepareStatement("select 1 from sys.databases where name = ?")) {
                ps.setString(1, dbName.get());
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            if (exists)
                return;
            if (!dbDir.isDirectory() && !dbDir.mkdirs())
                throw new PssDbInitException("Cannot create directory " + dbDir);
            String name = dbName.get();
            String quoted = "[" + name.replace("]", "]]") + "]";
            String dataFile = new File(dbDir, name + ".mdf").getAbsolutePath().replace("'", "''");
            String logFile = new File(dbDir, name + "_log.ldf").getAbsolutePath().replace("'", "''");
            LOG.info("Creating SQL Server database %s in %s", name, dbDir);
            try (Statement st = connection.createStatement()) {
                st.execute("create database " + quoted + " on (name = N'" + name.replace("'", "''") + "', filename = N'" + dataFile + "')"
                        + " log on (name = N'" + name.replace("'", "''") + "_log', filename = N'" + logFile + "')");
                newlyInstalled = true;
            }
        } catch (SQLException e) {
            throw new PssDbInitException("There was a problem creating the SQL Server database", e);
        }
    }

    @Override
    public void stopServer() {
        // The SQL Server runs outside the application.
    }

    @Override
    public boolean requiredUpgradeFinalization() {
        return false;
    }

    @Override
    public void finalizeUpgrade(boolean success) {
    }

    /** True if initialise created the database. */
    @Override
    public boolean isNewlyInstalled() {
        return newlyInstalled;
    }
}
