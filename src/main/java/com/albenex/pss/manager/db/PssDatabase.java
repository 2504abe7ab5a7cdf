/*
 * Sets up and runs the core PSS database stack on top of HibernateDatabaseStack: setup wires in
 * the migration planner, entity registry and a factory that builds PssDatabase, checking the SQL
 * Server database name as it builds. An instance owns an optional application mutex holder, which
 * is acquired by tryAcquireDatabaseMutex or acquireDatabaseMutex, re-acquired after a database
 * server upgrade, and released on shutdown. Before a schema update it runs a licence check. It
 * also records application version info and the schema fingerprint. The static helpers build a
 * throwaway one-connection pool only to get a Hibernate configuration for a schema checkpoint or a
 * migration script.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseCreateConfig;
import com.albenex.pss.database.DatabaseVendor;
import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.connection.DatabaseConnectionPool;
import com.albenex.pss.database.connection.DatabaseConnectionPoolFactory;
import com.albenex.pss.database.connection.DatabaseConnectionProvider;
import com.albenex.pss.database.connection.DatabaseConnectionSettings;
import com.albenex.pss.database.connection.DefaultDriverPropertiesResolver;
import com.albenex.pss.database.connection.DefaultDriverResolver;
import com.albenex.pss.database.connection.DefaultHouseKeepingQueryResolver;
import com.albenex.pss.database.connection.DefaultSubprotocolResolver;
import com.albenex.pss.database.connection.ProxoolPoolSettings;
import com.albenex.pss.database.hibernate.HibernateContext;
import com.albenex.pss.database.hibernate.HibernateDatabaseStack;
import com.albenex.pss.database.schema.DefaultSchemaResolver;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.db.dao.DefaultDaoProvider;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLocationDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.db.dao.BasestationDao;
import com.albenex.pss.manager.db.dao.DeviceAuxFileDao;
import com.albenex.pss.manager.db.dao.DeviceAvailabilityHistoryDao;
import com.albenex.pss.manager.db.dao.DeviceDao;
import com.albenex.pss.manager.db.dao.DeviceGroupDao;
import com.albenex.pss.manager.db.dao.DeviceProfileDao;
import com.albenex.pss.manager.db.dao.DomainUserDao;
import com.albenex.pss.manager.db.dao.ExportJobDao;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.db.dao.InstallationFlagsDao;
import com.albenex.pss.manager.db.dao.KeyDao;
import com.albenex.pss.manager.db.dao.PssRoleDao;
import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.db.dao.PssUserStatsDao;
import com.albenex.pss.manager.db.dao.SettingsDao;
import com.albenex.pss.manager.db.dao.VdsSiteAccountDao;
import com.albenex.pss.manager.db.dao.VdsSiteExportDao;
import com.albenex.pss.manager.db.dao.VdsSiteReplicationStatusDao;
import com.albenex.pss.manager.db.dao.VehicleNetworkProfileDao;
import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.db.dao.WifiProfileDao;
import com.albenex.pss.manager.model.AuditUserDao;
import com.albenex.pss.manager.db.schema.HibernateSchemaContext;
import com.albenex.pss.manager.db.schema.JdbcSchemaInfoRepository;
import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.manager.hibernate.ApplicationInfo;
import com.albenex.pss.manager.hibernate.CoreDatabaseDataAccessRegistry;
import com.albenex.pss.manager.hibernate.CoreDatabaseEntityRegistry;
import com.albenex.pss.manager.hibernate.HibernateCheckpointContext;
import com.albenex.pss.manager.hibernate.HibernateContextWithDdlProvider;
import com.albenex.pss.manager.hibernate.HibernateMigrationScriptGenerator;
import com.albenex.pss.manager.hibernate.JdbcApplicationInfoRepository;
import com.albenex.pss.manager.hibernate.SchemaCheckpoint;
import com.albenex.pss.manager.hibernate.SchemaInfo;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.logic.licence.UpgradeLicenceChecker;
import com.albenex.pss.manager.model.monitor.DatabaseConfigurationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class PssDatabase extends HibernateDatabaseStack<CoreDatabaseDataAccessRegistry> {

    private static final Log LOG = Log.makeLog();

    public static final String CORE_DATABASE_MIGRATION_SOURCE = "main/resources/db/core/changelog-main.xml";
    public static final String CORE_DATABASE_AUDIT_PARTITIONING_CONTEXT = "audit-partitioning";
    public static final DataSourceIdentity CORE_DATABASE_IDENTITY = new DataSourceIdentity("core");
    /**
     * When false, both mutex acquire methods skip the mutex, and tryAcquireDatabaseMutex reports
     * success.
     */
    private final boolean useAppMutex;

    /**
     * Synchronized because warnings may be added and read from different threads;
     * getStartupWarnings hands out this live list, not a copy.
     */
    private final List<Warning> startupWarnings = Collections.synchronizedList(new LinkedList<>());
    private final DatabaseVendor vendor;

    /**
     * Null until a mutex is acquired, and whenever useAppMutex is false; shutdown and
     * afterDbServerUpgradeFinalize test for null before releasing.
     */
    private DatabaseMutexHolder dbMutexHolder;
    /**
     * Set only when tryAcquireDatabaseMutex finds the mutex held elsewhere; otherwise it stays
     * null.
     */
    private String otherDbMutexHolderName;

    /**
     * The thread contexts of the older callers: pushing them onto this database and running work
     * in a context of its own.
     */
    public final com.albenex.pss.manager.hibernate.HibernateContext hibernateContext;

    /** The DAOs of the registry, for the callers that reach them on the database itself. */
    public final AuditEntryDao auditEntries;
    public final AuditLocationDao auditLocation;
    public final AuditLogTranslationDao auditLogTranslations;
    public final AuditUserDao auditUsers;
    public final BasestationDao basestation;
    public final DeviceAuxFileDao deviceAuxFiles;
    public final DeviceAvailabilityHistoryDao deviceAvailabilities;
    public final DeviceGroupDao deviceGroups;
    public final DeviceProfileDao deviceProfiles;
    public final DeviceDao devices;
    public final DomainUserDao domainUsers;
    public final ExportJobDao exportJobs;
    public final FileSpaceDao fileSpaces;
    public final IncidentDao incidents;
    public final InstallationFlagsDao installationFlags;
    public final KeyDao keys;
    public final PssRoleDao pssRoles;
    public final PssUserStatsDao pssUserStats;
    public final PssUserDao pssUsers;
    public final PssUserOrGroupDao pssUsersAndGroups;
    public final SettingsDao settings;
    public final VdsSiteAccountDao vdsSiteAccounts;
    public final VdsSiteExportDao vdsSiteExports;
    public final VdsSiteReplicationStatusDao vdsSiteReplicationStatus;
    public final VehicleNetworkProfileDao vehicleNetworkProfiles;
    public final VideoFileDao videoFiles;
    public final WifiProfileDao wifiProfiles;

    PssDatabase(
            DatabaseVendor vendor,
            DatabaseContext context,
            HibernateContext hibernateContext,
            CoreDatabaseDataAccessRegistry dao,
            boolean useAppMutex
    ) {
        super(context, hibernateContext, dao);
        this.vendor = vendor;
        this.useAppMutex = useAppMutex;
        this.hibernateContext = new com.albenex.pss.manager.hibernate.HibernateContext(this);
        this.auditEntries = dao.auditEntries;
        this.auditLocation = dao.auditLocation;
        this.auditLogTranslations = dao.auditLogTranslations;
        this.auditUsers = dao.auditUsers;
        this.basestation = dao.basestation;
        this.deviceAuxFiles = dao.deviceAuxFiles;
        this.deviceAvailabilities = dao.deviceAvailabilities;
        this.deviceGroups = dao.deviceGroups;
        this.deviceProfiles = dao.deviceProfiles;
        this.devices = dao.devices;
        this.domainUsers = dao.domainUsers;
        this.exportJobs = dao.exportJobs;
        this.fileSpaces = dao.fileSpaces;
        this.incidents = dao.incidents;
        this.installationFlags = dao.installationFlags;
        this.keys = dao.keys;
        this.pssRoles = dao.pssRoles;
        this.pssUserStats = dao.pssUserStats;
        this.pssUsers = dao.pssUsers;
        this.pssUsersAndGroups = dao.pssUsersAndGroups;
        this.settings = dao.settings;
        this.vdsSiteAccounts = dao.vdsSiteAccounts;
        this.vdsSiteExports = dao.vdsSiteExports;
        this.vdsSiteReplicationStatus = dao.vdsSiteReplicationStatus;
        this.vehicleNetworkProfiles = dao.vehicleNetworkProfiles;
        this.videoFiles = dao.videoFiles;
        this.wifiProfiles = dao.wifiProfiles;
    }

    public static PssDatabase setup(DatabaseCreateConfig config) throws DatabaseConnectionException {
        // The vendor, the app-mutex flag and the connection string are captured in the factory
        // record so that create can use them once the base stack has built its contexts.
        return HibernateDatabaseStack.create(
                config,
                new PssMigrationPlannerFactory(config.vendor()),
                new CoreDatabaseEntityRegistry(),
                new PssHibernateStackFactory(config.vendor(), config.useAppMutex(), config.connectionConfig().connectionString()));
    }

    /**
     * Factory handed to HibernateDatabaseStack.create; it builds the DAO registry for the core
     * data source identity and then the PssDatabase itself.
     */
    private record PssHibernateStackFactory(DatabaseVendor vendor, boolean useAppMutex,
                                            String connectionString) implements HibernateDatabaseStack.HibernateDatabaseStackFactory<PssDatabase> {

        @Override
        public PssDatabase create(DatabaseContext databaseContext, HibernateContext hibernateContext) {
            CoreDatabaseDataAccessRegistry dao = new CoreDatabaseDataAccessRegistry(new DefaultDaoProvider(CORE_DATABASE_IDENTITY));
            PssDatabase database = new PssDatabase(vendor, databaseContext, hibernateContext, dao, useAppMutex);
            // The name comparison runs only for SQL Server, and only at construction, so any
            // mismatch is in startupWarnings before the caller first reads them.
            if (vendor == DatabaseVendor.SQLSERVER) {
                database.checkConfiguredAndActualDbNames(connectionString);
            }
            return database;
        }
    }

    /**
     * Asks the connected server for its current database name over an administrative connection;
     * any failure is logged and yields an empty string, which makes
     * checkConfiguredAndActualDbNames skip its comparison.
     */
    private String getNameFromConnectedDb() {
        DatabaseConnectionProvider provider = getAdministrativeConnectionProvider();
        try (
                Connection connection = provider.getConnection();
                PreparedStatement s = connection.prepareStatement("SELECT DB_NAME() AS [CURRENT]");
                ResultSet rs = s.executeQuery()
        ) {
            if (rs.next()) {
                return rs.getString("current");
            }
        }
        catch (Throwable t) {
            LOG.error("Unable to retrieve name from DB: " + t.getMessage());
        }
        return "";
    }

    public static SchemaCheckpoint getSchemaCheckpoint(DatabaseVendor vendor) throws Exception {
        // The pool is used only so Hibernate can build a configuration for the checkpoint, so it
        // is held to one connection and is closed by the try-with-resources once the checkpoint is
        // taken.
        DatabaseConnectionSettings.Builder builder = DatabaseConnectionSettings.builder(
                new DefaultDriverResolver(), new DefaultDriverPropertiesResolver(), new DefaultSubprotocolResolver());
        DatabaseConnectionSettings settings = builder.forVendor(vendor)
                .jdbcUrl("jdbc:" + new DefaultSubprotocolResolver().resolve(vendor) + ":*")
                .withPool(ProxoolPoolSettings.builder(new DefaultHouseKeepingQueryResolver())
                        .name("pss")
                        .forVendor(vendor)
                        .maxConnections(1)
                        .maxActiveTimeSeconds(1)
                        .build())
                .build();
        try (DatabaseConnectionPool connectionPool = DatabaseConnectionPoolFactory.createPool(settings)) {
            HibernateContextWithDdlProvider hibernateContext = new HibernateContextWithDdlProvider(
                    connectionPool,
                    new CoreDatabaseEntityRegistry());

            return new HibernateCheckpointContext(hibernateContext::makeConfiguration)
                    .getSchemaCheckpoint();
        }
    }

    /**
     * Warns only when the connection string names a database, the server returned a name, and the
     * two differ; a failure on either side leaves no warning.
     */
    void checkConfiguredAndActualDbNames(String connectionString) {
        String actualName = getNameFromConnectedDb();
        Optional<String> connectionStringDbName = PssSqlServerDatabaseServer.dbNameFromConnectionString(connectionString);
        if (connectionStringDbName.isPresent() && StringUtil.isNotEmpty(actualName) && !StringUtil.areEqual(actualName, connectionStringDbName.get())) {
            // The first argument completes the word: names that differ only in letter case, such
            // as "Pss" and "PSS", give "Case mismatch", and any other difference gives "Mismatch".
            LOG.warn("%sismatch between the configured SqlServer database name %s and connected database name %s",
                     actualName.equalsIgnoreCase(connectionStringDbName.get()) ? " Case m" : "M",
                     connectionStringDbName.get(), actualName);
            startupWarnings.add(DatabaseConfigurationWarning.connectionStringWarning(connectionStringDbName.get(), actualName));
        }
    }

    public List<Warning> getStartupWarnings() {
        return startupWarnings;
    }

    public String getOtherDbMutexHolderName() {
        return otherDbMutexHolderName;
    }

    /**
     * The mutex is released first, while the stack that supplied its connection provider is still
     * open; the stack is closed after that.
     */
    public void shutdown() {
        if (this.dbMutexHolder != null) {
            this.dbMutexHolder.release();
        }
        this.close();
        PostgresThreadKiller.invoke();
    }

    public void beforeDbServerUpgradeFinalize() {
        LOG.info("## Database restarting - connection pool may log errors");
    }

    /**
     * A mutex that was held before the restart is released and a new one acquired with the given
     * handler and keep-alive; if none was held, nothing is acquired. If the mutex is now locked
     * elsewhere, AppMutexAlreadyLockedException is thrown and dbMutexHolder stays null.
     */
    public void afterDbServerUpgradeFinalize(Runnable failureHandler, int mutexKeepAliveSeconds) throws AppMutexAlreadyLockedException, SQLException {
        LOG.info("## Database restart complete");

        if (this.dbMutexHolder != null) {
            this.dbMutexHolder.release();
            this.dbMutexHolder = null;

            LOG.error("Reacquiring DB mutex after DB upgrade...");
            acquireDatabaseMutex(failureHandler, mutexKeepAliveSeconds);
        }
    }

    /**
     * Reads the stored schema info from the vendor's default schema over a fresh administrative
     * connection, which is closed on return.
     */
    public String getSchemaFingerprint() throws SQLException {
        DatabaseConnectionProvider provider = getAdministrativeConnectionProvider();
        try (Connection connection = provider.getConnection()) {
            JdbcSchemaInfoRepository repository = new JdbcSchemaInfoRepository(getDefaultSchema());
            SchemaInfo info = repository.get(connection);
            return info.getFingerprint();
        }
    }

    /**
     * Override of the base stack's pre-update hook; a SchemaMigrationException from the licence
     * check propagates out of it.
     */
    @Override
    protected void beforeSchemaUpdate(Connection connection) throws SchemaMigrationException {
        checkLicenceForUpdateSchema(connection, getDefaultSchema());
    }

    /**
     * Returns true when the mutex is not in use or was acquired. If another holder has it, returns
     * false and records that holder's name, or "another server" when the exception gives an empty
     * name, for getOtherDbMutexHolderName.
     */
    public boolean tryAcquireDatabaseMutex(Runnable failureHandler, int mutexKeepAliveSeconds) throws SQLException {
        if (!useAppMutex) {
            return true;
        }

        try {
            DatabaseConnectionProvider provider = getAdministrativeConnectionProvider();
            this.dbMutexHolder = new DatabaseMutexHolder(provider, failureHandler, mutexKeepAliveSeconds);
            return true;
        }
        catch (AppMutexAlreadyLockedException e) {
            otherDbMutexHolderName = StringUtil.defaultIfEmpty(e.getHolder(), "another server");
            return false;
        }
    }

    /**
     * Unlike tryAcquireDatabaseMutex, a lock held elsewhere reaches the caller as
     * AppMutexAlreadyLockedException, and otherDbMutexHolderName is left unchanged.
     */
    public void acquireDatabaseMutex(Runnable failureHandler, int mutexKeepAliveSeconds) throws AppMutexAlreadyLockedException, SQLException {
        if (useAppMutex) {
            this.dbMutexHolder = new DatabaseMutexHolder(getAdministrativeConnectionProvider(), failureHandler, mutexKeepAliveSeconds);
        }
    }

    /**
     * The table in which an installer of an old version left the data path of that version, and
     * its column.
     */
    private static final String UPDATER_INFO_TABLE = "updater_info";
    private static final String UPDATER_INFO_PATH_COLUMN = "previous_app_data_path";

    /** The data path of the previous version stored in the updater info table, or null if none is stored. */
    public String fetchPreviousAppDataPath() throws SQLException {
        try (Connection connection = getAdministrativeConnectionProvider().getConnection()) {
            if (!hasUpdaterInfoTable(connection)) {
                return null;
            }
            try (java.sql.Statement statement = connection.createStatement();
                 java.sql.ResultSet rs = statement.executeQuery("select " + UPDATER_INFO_PATH_COLUMN + " from " + getDefaultSchema() + "." + UPDATER_INFO_TABLE)) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Drops the updater info table, if there is one. */
    public void dropUpdaterInfoTable() throws SQLException {
        try (Connection connection = getAdministrativeConnectionProvider().getConnection()) {
            if (hasUpdaterInfoTable(connection)) {
                try (java.sql.Statement statement = connection.createStatement()) {
                    statement.executeUpdate("drop table " + getDefaultSchema() + "." + UPDATER_INFO_TABLE);
                }
            }
        }
    }

    private boolean hasUpdaterInfoTable(Connection connection) throws SQLException {
        try (java.sql.ResultSet tables = connection.getMetaData().getTables(null, getDefaultSchema(), UPDATER_INFO_TABLE, null)) {
            return tables.next();
        }
    }

    public void updateApplicationVersionInfo(String preUpdateFingerprint) throws SQLException {
        String schema = getDefaultSchema();
        DatabaseConnectionProvider provider = getAdministrativeConnectionProvider();
        try (Connection connection = provider.getConnection()) {
            JdbcApplicationInfoRepository repository = new JdbcApplicationInfoRepository(schema);
            ApplicationInfo info = repository.get(connection);
            // A non-null fingerprint marks a schema update: the version that last accessed the
            // database is moved into the previous-updater field before the current version label
            // overwrites it below, so this order must be kept.
            if (preUpdateFingerprint != null) {
                info.setPreviousSchemaUpdatedByVersion(info.getRecentlyAccessedByVersion());
                info.setPreviousSchemaHash(preUpdateFingerprint);
            }
            info.setRecentlyAccessedByVersion(Version.getApplicationVersionLabel());
            repository.save(connection, info);
        }
    }

    /**
     * Runs the plan of getSchemaMigrationPlan: creates the schema of a clean database or upgrades an
     * existing one, then records this version as the one that last accessed the database, with the
     * fingerprint the schema had before an upgrade.
     */
    public void createOrUpgradeSchema(MigrationPlan plan) throws SchemaMigrationException, SQLException {
        String preUpdateFingerprint = plan instanceof MigrationPlan.Upgrade ? getSchemaFingerprint() : null;
        executeMigrations(plan);
        updateApplicationVersionInfo(preUpdateFingerprint);
    }

    /**
     * Used only to build the licence error message, so a read failure is logged and returns
     * "unknown" instead of hiding the licence error.
     */
    private String getRecentlyAccessedByVersion(Connection connection, String schemaName) {
        try {
            JdbcApplicationInfoRepository repository = new JdbcApplicationInfoRepository(schemaName);
            ApplicationInfo info = repository.get(connection);
            return info.getRecentlyAccessedByVersion();
        } catch (SQLException e) {
            LOG.error(e, "Failed to retrieve recently accessed by version from application info");
            return "unknown";
        }
    }

    private void checkLicenceForUpdateSchema(
            Connection connection,
            String schemaName
    ) throws SchemaMigrationException {
        try {
            // The check runs against the final schema name that HibernateSchemaContext derives
            // from the default schema.
            if (!(new UpgradeLicenceChecker()).checkIfUpgradeAllowed(connection, HibernateSchemaContext.getFinalSchema(schemaName))) {
                String version = getRecentlyAccessedByVersion(connection, schemaName);
                String message = String.format("%s cannot upgrade the database - you are not licensed to upgrade the product from %s",
                        Brand.getManagerName(),
                        version);

                throw new SchemaMigrationException(message);
            }
        } catch (SchemaUpgradeFailed e) {
            throw new SchemaMigrationException("Failed to check if upgrade is allowed by licence", e);
        }
    }

    public static void createMigrationScript(Writer writer, DatabaseVendor vendor) throws Exception {
        DefaultSubprotocolResolver subprotocolResolver = new DefaultSubprotocolResolver();
        // The JDBC URL is built from the vendor's subprotocol, as "jdbc:" + subprotocol + ":*";
        // the pool exists only to give Hibernate a configuration and is closed after the script is
        // written.
        String subprotocol = subprotocolResolver.resolve(vendor);

        DatabaseConnectionSettings.Builder builder = DatabaseConnectionSettings.builder(
                new DefaultDriverResolver(), new DefaultDriverPropertiesResolver(), subprotocolResolver);

        DatabaseConnectionSettings settings = builder.forVendor(vendor)
                .jdbcUrl("jdbc:" + subprotocol + ":*")
                .withPool(ProxoolPoolSettings.builder(new DefaultHouseKeepingQueryResolver())
                        .name("create-migration-script")
                        .forVendor(vendor)
                        .maxConnections(1)
                        .maxActiveTimeSeconds(1)
                        .build())
                .build();

        try (DatabaseConnectionPool connectionPool = DatabaseConnectionPoolFactory.createPool(settings)) {
            HibernateContextWithDdlProvider hibernateContext = new HibernateContextWithDdlProvider(
                    connectionPool,
                    new CoreDatabaseEntityRegistry());

            new HibernateMigrationScriptGenerator(hibernateContext::makeConfiguration)
                    .createMigrationScript(
                            writer,
                            vendor);
        }
    }

    /**
     * Resolved again on every call from the vendor; no value is cached.
     */
    private String getDefaultSchema() {
        return new DefaultSchemaResolver().resolve(vendor);
    }
}
