/*
 * Command-line tool that forces the database type to Postgres, asks PssDatabase for that vendor's
 * schema checkpoint, and writes it to a schema-<fingerprint>.sql file. main takes no arguments:
 * any argument prints usage and exits with -1. On a write failure the error is logged and
 * failAndExit throws an Error, which main's Throwable handler then logs before it exits with 1.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.hibernate.SchemaCheckpoint;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;

import java.io.File;

/**
 * Writes the Postgres schema checkpoint to a schema file in the source tree.
 *
 */
public class DumpDatabaseSchema {

  private static Log LOG = Log.makeLog();

  public static final void main(String... args) {
    LOG.info("Starting in folder: %s", new File(".").getAbsolutePath());
    Site site = new Site();
    InitSettings initSettings = new InitSettings(false);
    // The loop body exits the JVM on the first argument, so the loop never gets past one pass.
    for (int i = 0; i < args.length; i++) {
      showUseAndExit();
    }

    try {
      dumpSchema(site, initSettings);
    } catch (Throwable failure) {
      LOG.error(failure, "The schema dump task failed.");
      System.exit(1);
    }
  }

  private static void showUseAndExit() {
    System.out.println("Use: dumpDatabaseSchema");
    System.exit(-1);
  }

  private static void dumpSchema(Site site, InitSettings initSettings) {
    try {
      DatabaseType databaseType = DatabaseType.POSTGRES;
      DatabaseType.setDatabaseType(databaseType);
      SchemaCheckpoint checkpoint = PssDatabase.getSchemaCheckpoint(DatabaseContext.createDatabaseVendor(databaseType));
      // The folder is resolved against the current working directory, so the tool must be started
      // from the folder that contains src.
      File outputFile = new File(new File("src/main/java/com/albenex/pss/manager/db").getAbsoluteFile(),
          "schema-" + checkpoint.fingerprint + ".sql");

      LOG.info("Writing schema to file: %s", outputFile);
      try (FileOutputStream fos = new FileOutputStream(outputFile)) {
        checkpoint.writeToFile(fos);
      }
    } catch (Exception e) {
      LOG.error(e, "failed");
      failAndExit("Failed to re-write output file: %s", e.getMessage());
    }
    // Reached only on success, because failAndExit always throws.
    LOG.info("Fingerprint file created.");
  }

  @SuppressWarnings("null")
  private static Object failAndExit(String errorMessage, Object... args) {
    // The message is formatted once and reused both in the banner and in the thrown Error.
    String msg = String.format(errorMessage, args);
    LOG.error("%s", msg);
    LOG.error("################################################################################");
    LOG.error("##");
    LOG.error("## Save database schema failed");
    LOG.error("##");
    LOG.error("## Cause: %s", msg);
    LOG.error("##");
    LOG.error("################################################################################");
    // Always throws, so the Object return type never yields a value; the Error travels up to the
    // Throwable catch in main.
    throw new Error(msg);
  }

}
