/*
 * Base class for command-line tools that need the PSS database. The constructor reads the init
 * settings, selects the database type and connects as "pss" using the password from
 * PasswordFileHelper. It refuses to continue if the schema needs migrating, records an audit user
 * for the running user and switches ReplicatableVersionNumber to worker mode. Subclasses then open
 * Hibernate thread contexts (regular, read-only or outer), each pushed onto
 * HibernateSessionContext, and write entries through audit. close shuts the database down, so
 * instances belong in try-with-resources.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseCreateConfig;
import com.albenex.pss.database.DatabaseCreateConnectionConfig;
import com.albenex.pss.database.DatabaseCreateMigrationConfig;
import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.database.schema.LiquibaseMigrationConfig;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.sql.SQLException;
import java.util.Set;

import javax.security.auth.login.LoginException;

public class ManageWithDb implements AutoCloseable {

  private final static Log LOG = Log.makeLog();

  /**
   * Carries a message meant for the user; ManageApiKeys prints it and exits with 2.
   */
  public static class ProblemException extends Exception {
    private static final long serialVersionUID = -109806528468186593L;

    public ProblemException(String message) {
      super(message);
    }
  }

  /**
   * All four are set once by the constructor; db is needed by every context method and by close.
   */
  private InitSettings settings;
  private DomainUser user;
  private PssDatabase db;
  private AuditUser auditUser;

  protected ManageWithDb(DomainUser user)
      throws SchemaUpgradeFailed, SQLException, IOException, DatabaseConnectionException {
    this.user = user;
    settings = new InitSettings(false);
    LOG.info("Connecting to %s at %s:%s", settings.getDbType(), settings.getDbHost(),
        settings.getDbPort());

    // Set before the config is built, so later reads of DatabaseType.get() agree with these
    // settings.
    DatabaseType.setDatabaseType(settings.getDbType());
    // The audit-partitioning Liquibase context is enabled only when audit log partitioning is on;
    // otherwise the context set is empty.
    DatabaseCreateConfig config = new DatabaseCreateConfig(
        DatabaseContext.createDatabaseVendor(settings.getDbType()),
        new DatabaseCreateConnectionConfig(settings.getDbHost(), settings.getDbPort(), "pss", "pss",
            PasswordFileHelper.getPassword(settings), settings.getJdbcConnectionString()),
        settings.getDbPoolConfig().toPoolConfig("pss"),
        new DatabaseCreateMigrationConfig("main/resources/db/core/changelog-main.xml",
            new LiquibaseMigrationConfig(settings.isAuditLogPartitioningEnabled() ? Set.of("audit-partitioning") : Set.of())),
        false );

    db = PssDatabase.setup(config);
    try {
      try {
        // The plan is only checked here: any pending schema change stops construction with
        // SchemaUpgradeFailed, and a failure to work out the plan is wrapped the same way.
        MigrationPlan plan = db.getSchemaMigrationPlan();
        if (plan.requiresSchemaChange()) {
          throw new SchemaUpgradeFailed("Cannot upgrade schema on this node", null, null);
        }
      } catch (SchemaMigrationException e) {
        throw new SchemaUpgradeFailed(e.getMessage(), e);
      }
      // Must run after db is set up, because findOrCreateAuditUser opens a context on it.
      auditUser = findOrCreateAuditUser(user);
    } catch (Throwable t) {
      db.shutdown();
      throw t;
    }

    ReplicatableVersionNumber.setWorkerMode();

  }

  public ManageWithDb()
      throws SchemaUpgradeFailed, LoginException, SQLException, IOException, DatabaseConnectionException {
    this(DomainUser.forApplicationUser());
  }

  @Override
  public void close() {
    db.shutdown();
  }

  /**
   * Check we're running as the service user or throw ProblemException with a suitable error
   * message containing the expected service user.
   *
   * @throws IOException
   * @throws ProblemException
   */
  public void verifyRunningAsServiceUser(String serviceUserOverride)
      throws ProblemException, IOException {
    File serviceUserFile = OsUtil.getFileOwnedByServiceUser();
    UserPrincipal fileOwner = Files.getOwner(serviceUserFile.toPath());
    LOG.info("Owner of %s is %s", serviceUserFile, fileOwner.getName());

    // An empty override falls back to the owner of the service-user file, e.g. with no override
    // and owner DOMAIN\svc, the expected user is DOMAIN\svc.
    String serviceUser = StringUtil.defaultIfEmpty(serviceUserOverride, fileOwner.getName());
    LOG.info("Service user is deduced to be %s", serviceUser);

    LOG.info("Program is running as %s", user.asWindowsIdentity());
    // Compares against the user's Windows identity string; any mismatch throws.
    if (!StringUtil.areEqual(user.asWindowsIdentity(), serviceUser)) {
      throw new ProblemException(
          String.format("Tool must be run as service user %s", serviceUser));
    }
  }

  protected InitSettings getSettings() {
    return settings;
  }

  /**
   * Each context gets a fresh session provider and is pushed onto HibernateSessionContext, so
   * callers close it through try-with-resources; the three factories differ only in
   * ThreadContextMode.
   */
  public final PssHibernateThreadContext createContext() {
    PssHibernateThreadContext context = new PssHibernateThreadContext(db.dao,
        HibernateThreadContext.ThreadContextMode.REGULAR, false);

    HibernateSessionContext.pushContext(context, db.createSessionProvider());
    return context;
  }

  public PssHibernateThreadContext createReadOnlyContext() {
    PssHibernateThreadContext context = new PssHibernateThreadContext(db.dao,
        HibernateThreadContext.ThreadContextMode.READ_ONLY, false);

    HibernateSessionContext.pushContext(context, db.createSessionProvider());
    return context;
  }

  public PssHibernateThreadContext createOuterContext() {
    PssHibernateThreadContext context = new PssHibernateThreadContext(db.dao,
        HibernateThreadContext.ThreadContextMode.OUTER, false);

    HibernateSessionContext.pushContext(context, db.createSessionProvider());
    return context;
  }

  private AuditUser findOrCreateAuditUser(DomainUser user) {
    AuditUser auditUser = null;
    try (PssHibernateThreadContext ctxt = createContext()) {
      // Runs in a regular context that is committed at once, so every later AuditSession refers to
      // a stored user.
      auditUser = db.dao.auditUsers.findOrCreate(null, user,
          AuditStatus.FULL_AUDIT, false);
      ctxt.commit();
    }
    return auditUser;
  }

  public AuditSession getAuditSession() {
    // A new AuditSession is built on each call, around the audit user found at construction.
    return new AuditSession(getAuditUser(), null);
  }

  protected AuditUser getAuditUser() {
    return auditUser;
  }

  /**
   * Opens and commits its own context, so each entry is stored apart from any context the caller
   * has open; the entry is stamped with the local basestation first.
   */
  public void audit(AuditEntry entry) {

    try (PssHibernateThreadContext ctxt = createContext()) {
      entry.setBasestation(ctxt.db.basestation.getLocal());
      ctxt.db.auditEntries.save(entry);
      ctxt.commit();
    }
  }

}
