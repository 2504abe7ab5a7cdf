/*
 * Sets the global database type from the init settings, builds the matching Postgres or SQL Server
 * server object over its filesystem directory, and initialises it with the load-data path. Under
 * JUnit, only the first successful call initialises a server and registers a shutdown hook to stop
 * it; later calls return a new object without initialising it.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.util.OsUtil;

import java.io.IOException;

/**
 * Creates and initialises the database server for the configured database type.
 */
public class DatabaseServerFactory {

  /**
   * Static, so it is shared by every factory in the JVM; it is set only after initialise returns,
   * so a failed first start leaves it false and the next call tries again.
   */
  private static boolean unitTest_startedDbServer = false;

  public PssDatabaseServer initialiseDatabaseServer(Site site, InitSettings initSettings, Filesystem filesystem,
      String loadDataPath)
      throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed, IOException {
    // Must come first, because the switch reads the type back through DatabaseType.get().
    DatabaseType.setDatabaseType(initSettings.getDbType());
    PssDatabaseServer dbServer;
    switch (DatabaseType.get()) {
      case POSTGRES:
        dbServer = new PssPostgresDatabaseServer(site, initSettings, filesystem.getPostgresDatabaseDir());
        break;
      case SQLSERVER:
        dbServer = new PssSqlServerDatabaseServer(initSettings, filesystem.getSqlServerDatabaseDir());
        break;
      default:
        throw new Error("Unknown database type " + DatabaseType.get());
    }

    // Under JUnit the server is only started once and stopped at JVM shutdown
    if (OsUtil.RUNNING_IN_JUNIT && unitTest_startedDbServer) {
      // This new object is returned without initialise ever being called on it.
      return dbServer;
    }

    dbServer.initialise(loadDataPath);

    if (OsUtil.RUNNING_IN_JUNIT) {
      unitTest_startedDbServer = true;
      PssDatabaseServer server = dbServer;
      // The hook stops only the first server initialised, when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        server.stopServer();
      }));
    }
    return dbServer;
  }

}
