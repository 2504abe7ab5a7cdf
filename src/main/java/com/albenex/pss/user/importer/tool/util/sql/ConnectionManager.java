/*
 * ConnectionManager builds a class loader over the driver jars and instantiates the configured
 * driver class through it by reflection. It then calls Driver.connect directly, so the driver does
 * not need to be registered with DriverManager. The caller gets an open Connection and is
 * responsible for closing it.
 */
package com.albenex.pss.user.importer.tool.util.sql;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.SqlConnection;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens the JDBC connection of the configured SQL source, loading the driver class from the jar
 * files of the configured driver folder (or from the class path when no folder is given).
 */
public final class ConnectionManager {
    private static final Log LOG = Log.makeLog();

    private ConnectionManager() {
    }

    /**
     * Throws IllegalStateException when the driver cannot be loaded or the connection fails.
     */
    public static Connection getConnection(Configuration configuration) {
        SqlConnection sqlConnection = configuration.getSqlConnection();
        try {
            ClassLoader loader = driverClassLoader(sqlConnection.getDriverFolderPath());
            // Initialising the class runs its static setup; a class that is not a java.sql.Driver
            // fails the cast and is reported through the catch below.
            Driver driver = (Driver) Class.forName(sqlConnection.getDriverClassName(), true, loader)
                    .getDeclaredConstructor().newInstance();
            LOG.info("Connecting to the SQL data source...");
            // Empty Properties means any credentials must be inside the connection string. Under
            // JDBC, a driver returns null for a URL it does not handle, which is turned into an
            // error here.
            Connection connection = driver.connect(sqlConnection.getConnectionString(), new Properties());
            if (connection == null) {
                throw new SQLException("The driver " + sqlConnection.getDriverClassName() + " does not accept the connection string");
            }
            return connection;
        } catch (ReflectiveOperationException | SQLException | MalformedURLException | ClassCastException e) {
            // Every failure reaches the caller as one unchecked type, with the original exception
            // kept as the cause.
            throw new IllegalStateException("Cannot connect to the SQL data source: " + e.getMessage(), e);
        }
    }

    private static ClassLoader driverClassLoader(String driverFolderPath) throws MalformedURLException {
        ClassLoader parent = ConnectionManager.class.getClassLoader();
        // With a blank path, the tool's own loader is used, so the driver must already be on the
        // class path.
        if (StringsUtil.isNullOrWhiteSpace(driverFolderPath)) {
            return parent;
        }
        List<URL> jars = new ArrayList<>();
        // Only .jar files directly in the folder count, matched in any letter case, and subfolders
        // are not searched. If the folder is missing, listFiles gives null, the loader gets no
        // jars, and loading falls back to the parent.
        File[] files = new File(driverFolderPath.trim()).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (files != null) {
            for (File file : files) {
                jars.add(file.toURI().toURL());
            }
        }
        return new URLClassLoader(jars.toArray(new URL[0]), parent);
    }
}
