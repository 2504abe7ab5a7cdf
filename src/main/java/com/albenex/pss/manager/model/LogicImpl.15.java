package com.albenex.pss.manager.model;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssSqlServerDatabaseServer;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.saml.SamlLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.micrometer.LoggingTraceRecorder;
import com.albenex.pss.micrometer.NoopTraceRecorder;
import com.albenex.pss.micrometer.TraceRecorder;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.hibernate.Hibernate;

public class LogicImpl implements Logic  {

    private static final Log LOG = Log.makeLog();

    private PssDatabase db;

    private Filesystem filesystem;

    private FileStorageLogic fileStorageLogic;

    private ReservationLogicHelper reservationHelper;

    private UsbDrivers usbDrivers = new UsbDrivers();

    private InitSettings initSettings;

    private DeletionThread deletionThread;

    private Discovery discovery;

    private final ThreadLocker threadLocker = new ThreadLocker();

    private PssServerListenerSet listeners = new PssServerListenerSet(this);

    private LiveStatsTracker liveStatTracker;

    private GenetecGateway genetecGateway;

    private ImportLogic importLogic;

    private TvmLogic tvmLogic;

    private UserAndGroupLogic userAndGroupLogic;

    private OAuth2Logic oAuth2Logic;

    private CertificateLogic certificateLogic;

    private SettingsLogic settingsLogic;

    private TempFileAccessLogic tempFileAccessLogic;

    private SamlLogic samlLogic;

    private CodecManager codecManager;

    private MediaResourceStore mediaResourceStore;

    private SubnetPlayQualityMatcher subnetPlayQualityMatcher;

    private boolean productionMode;

    private InitialSetupMode initialSetupRequired;

    private DependencyResolver dependencyResolver;

    @Override
    public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge, FileSpace destFileSpace) throws FileStoreUnavailableException, FilesystemFull {
        checkNotFrozen();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            // The caller's instance is replaced by the one fetched in this context, so the changes
            // below apply to it and it is what gets returned.
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            // The device is loaded while the session is open, so callers can read it after the
            // context closes without a lazy-load failure.
            Hibernate.initialize(deviceFile.getDevice());

            // A file due for deletion is revived when space is reserved for it again.
            if (deviceFile.getDeletionTimeStamp() != null) {
                deviceFile.setDeletionTimeStamp(null);
            }

            reservationHelper.doReserveSpace(ctxt, deviceFile, bytes, true, destFileSpace);
            // The download time stamp is set only after the reservation succeeds, since a failed
            // reservation throws first.
            deviceFile.setDownloadTimeStamp(DateUtil.getNow());

            ctxt.commit();

            return deviceFile;
        }
    }

    @Override
    public void increaseSpaceForDeviceFile(DeviceFile deviceFile, long bytes) throws FilesystemFull, FileDeletedException {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            FileSpace fileSpace = deviceFile.getFileSpace();
            // A file with no file space or no size has no reservation left to grow, so it is
            // reported as deleted rather than grown from nothing.
            if (fileSpace == null || deviceFile.getSize() == null) {
                throw new FileDeletedException();
            }

            // The reservation grows from the current recorded size to the new total of bytes, not
            // by adding bytes.
            if (! db.fileSpaces.increaseFilespaceReservation(fileSpace, deviceFile.getSize(), bytes)) {
                // The shortfall reported is the extra space requested, not the full size. For
                // example, growing a 100-byte allocation to 150 reports 50.
                throw new FilesystemFull(fileSpace.getCategory(), bytes - deviceFile.getSize());
            }

            deviceFile.setFileSpaceAllocation(fileSpace, bytes);

            ctxt.commit();
        }
    }

    @Override
    public DeviceFile unreserveDeviceFileSpace(DeviceFile deviceFile) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            reservationHelper.doUnreserveSpace(ctxt, deviceFile, false);

            ctxt.commit();

            return deviceFile;
        }
    }

    @Override
    public void unreserveExportJobFileSpace(ExportJob job) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            job = ctxt.db.exportJobs.get(job);
            reservationHelper.doUnreserveSpace(ctxt, job, true);
            ctxt.commit();
        }
    }

    @Override
    public void swapAllocations(FileSpaceObject srcObj, MovingFileSpaceObject destAlloc, Long updatedAllocationSize) {
        this.reservationHelper.swapAllocations(srcObj, destAlloc, updatedAllocationSize);
    }

    @Override
    public long[] getStorageUse() {
        return reservationHelper.getStorageUse();
    }

    @Override
    public LockedFileStoreFile getLockedExportOutputFile(ExportJob job) throws FileStoreLockException {
        return fileStorageLogic.getLockedExportOutputFile(job);
    }

    @Override
    public FileStoreDir getFileStoreDirUnsafe(FileSpaceObject obj) {
        return fileStorageLogic.getStoreDir(obj);
    }

    @Override
    public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getLockedStoreDir(obj, false);
    }

    @Override
    public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
        if (!withRetry) {
            return getLockedFileStoreDir(obj);
        }

        FileStoreLockException ex = null;

        int count = 0;
        // Up to five attempts, with a 100 ms sleep after each failure, including the last, so this
        // gives up after roughly half a second. An interrupt ends the waiting early. In every exit
        // path ex holds the last lock failure, because a sleep is only reached after a failed
        // attempt.
        while (count++ < 5) {
            try {
                return getLockedFileStoreDir(obj);
            }
            catch (FileStoreLockException e) {
                ex = e;
            }

            if (count == 1) {
                LOG.info("%s. Retrying in a moment.", ex.getMessage());
            }

            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                break;
            }
        }

        throw ex;
    }

    @Override
    public ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getExclusiveStoreDir(obj);
    }

    @Override
    public FileStoreFile getFileStoreFileUnsafe(FileSpaceObject obj) {
        return fileStorageLogic.getStoreFile(obj);
    }

    @Override
    public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getLockedStoreFile(obj, false);
    }

    @Override
    public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
        if (!withRetry) {
            return getLockedFileStoreFile(obj);
        }

        FileStoreLockException ex = null;

        int count = 0;
        // Up to ten attempts, with a 200 ms sleep after each failure, so this gives up after
        // roughly two seconds. An interrupt stops the retries, and the last lock failure is
        // thrown.
        while (count++ < 10) {
            try {
                return getLockedFileStoreFile(obj);
            }
            catch (FileStoreLockException e) {
                ex = e;
            }

            if (count == 1) {
                LOG.info("%s. Retrying in a moment.", ex.getMessage());
            }

            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                break;
            }
        }

        throw ex;
    }

    @Override
    public ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getExclusiveStoreFile(obj);
    }

    @Override
    public FileStoreFileRefResolver getFileStoreFileRefResolver() {
        return fileStorageLogic;
    }

    @Override
    public File getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException {
        return fileStorageLogic.getMarkerFile(fileSpaceId).getDirectAccessFile();
    }

    @Override
    public CodecManager getCodecManager() {
        return codecManager;
    }

    @Override
    public MediaResourceStore getMediaResourceStore() {
        return mediaResourceStore;
    }

    @Override
    public PssHibernateThreadContext getReadOnlyContext() {
        // Each context is pushed onto the thread's context stack. Callers open it in
        // try-with-resources, as throughout this class.
        PssHibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.READ_ONLY, false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    @Override
    public PssHibernateThreadContext getContext() {
        PssHibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.REGULAR, false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    @Override
    public PssHibernateThreadContext getOuterContext(boolean joinable) {
        // A joinable outer context uses OUTER_JOINABLE mode, otherwise plain OUTER mode.
        PssHibernateThreadContext context = new PssHibernateThreadContext(db,
                (joinable ? HibernateThreadContext.ThreadContextMode.OUTER_JOINABLE : HibernateThreadContext.ThreadContextMode.OUTER),
                false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    @Override
    public void purgeDeletionThread() throws InterruptedException {
        if (deletionThread != null) {
            deletionThread.purgeAndWait();
        }
    }

    private final AtomicInteger suspendPurge = new AtomicInteger(0);

    @Override
    public void suspendEarlyPurge() {
        suspendPurge.incrementAndGet();
        LOG.info("Suspended early purge\n; %s clients waiting", suspendPurge.get());
    }

    @Override
    public void unsuspendEarlyPurge() {
        // Unmatched unsuspend calls would drive the counter below zero. Because requestEarlyPurge
        // only proceeds at exactly zero, a negative count would block early purges, so it is
        // clamped back to zero.
        if (suspendPurge.decrementAndGet() < 0) {
            suspendPurge.set(0);
        }

        LOG.info("Unsuspended early purge; %s clients waiting", suspendPurge.get());
    }

    @Override
    public void requestEarlyPurge() {
        // Any outstanding suspend blocks early purges, as does the absence of a deletion thread.
        // In those cases the request is only logged.
        if (deletionThread != null && suspendPurge.get() == 0) {
            deletionThread.requestEarlyPurge();
        }
        else {
            LOG.info("Early purge blocked - %s", (deletionThread == null ? "no deletion thread created" : suspendPurge.get() + " clients have called for a suspend"));
        }
    }

    @Override
    public void resetDeviceDiscovery(boolean deviceDiscoveryEnabled) {
        // On enable, USB drivers are restarted before discovery starts. On disable, the order is
        // reversed: discovery is shut down first, then the drivers are stopped.
        if (deviceDiscoveryEnabled) {
            usbDrivers.restart();
            // Start and shut down are called only when the current running state needs changing,
            // and only if discovery exists.
            if (discovery != null && ! discovery.isRunning()) {
                discovery.start();
            }
        }
        else {
            if (discovery != null && discovery.isRunning()) {
                discovery.shutDown(false);
            }
            usbDrivers.stop();
        }
    }

    @Override
    public AuditFilterUser findAuditFilterUserByUsername(String username) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<AuditUser> auditUsers = ctxt.db.auditUsers.findByUsername(username);
            // Several audit users can share one username, so all their ids are collected. With no
            // match, the filter holds an empty id list.
            List<Long> auditUserIds = new ArrayList<Long>(auditUsers.size());
            for (AuditUser auditUser : auditUsers) {
                auditUserIds.add(auditUser.getId());
            }

            return new AuditFilterUser(username, auditUserIds);
        }
    }

    @Override
    public Discovery getDiscovery() {
        return discovery;
    }

    @Override
    public LiveStatsTracker getLiveStatsTracker() {
        return liveStatTracker;
    }

    @Override
    public GenetecGateway getGenetecGateway() {
        return genetecGateway;
    }

    @Override
    public PlayQuality getDefaultPlayQuality(String addr) {
        // A play quality matched to the client's subnet takes priority. The global player setting
        // applies only when no subnet matches.
        PlayQuality quality = subnetPlayQualityMatcher.getPlayQuality(addr);
        if (quality == null) {
            quality = settingsLogic.getSettings().getPlayerQuality();
        }

        return quality;
    }

    @Override
    public boolean productionMode() {
        return productionMode;
    }

    public void flushEventListeners() {
        listeners.flush();
    }

    @Override
    public boolean isUsingExternalDatabase() {
        // The database counts as external when this server does not manage it, or whenever it is
        // SQL Server, even if managed.
        return (! getInitSettings().getDbManageServer() || getInitSettings().getDbType() == DatabaseType.SQLSERVER);
    }

    @Override
    public InitialSetupMode getInitialSetupRequired() {
        return initialSetupRequired;
    }

    @Override
    public void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation,
            Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes, boolean useSsl, VdsCertificate certificate, SecureProtocolPolicy secureProtocolPolicy) throws InitFileSpaceError {

        // Setup can run only once, from the admin-user state. A later call is a programming error,
        // so an Error is thrown rather than a checked exception.
        if (initialSetupRequired != InitialSetupMode.ADMIN_USER) {
            throw new Error("Unexpected call to completeInitialSetup()");
        }

        // Initialise file spaces.
        try {
            fileStorageLogic.initialiseFileSpaceSettings(Filesystem.FileSpaceCategory.ALL, encryptFileSpaces, storageLocation, fileSpaceCategorySizes);
        }
        catch (InitFileSpaceError e) {
            LOG.error(e, "Error initialising file space settings.");
            throw e;
        }

        // File spaces are initialised and pushed to file storage before the admin user is created.
        // A file space error therefore leaves setup still pending.
        fileStorageLogic.updateSettings(getSettings().getFileSpaceCollection().getFileSpaces());

        // Create the admin user.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            userAndGroupLogic().createAdminUser(AuditSession.SYSTEM, username, password);
            userAndGroupLogic().addMediaManagerRole(AuditSession.SYSTEM, username);

            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            installationFlags.setRequiresInitialSetup(false);
            // Clearing the in-memory mode matches the flag cleared in the database just above.
            initialSetupRequired = null;

            ctxt.commit();
        }
        catch (Exception e) {
            // Any failure while creating the admin user is escalated to an Error.
            throw new Error(e);
        }

        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            final WebServerConfig wsc = lockedSettings.getNew().getWebServerConfig();

            // The web and device listen addresses both receive the same SSL, certificate and
            // protocol policy choices.
            applyInitialSetupToListenAddress(wsc.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB), useSsl, certificate, secureProtocolPolicy);
            applyInitialSetupToListenAddress(wsc.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.DEVICE), useSsl, certificate, secureProtocolPolicy);

            // Enable device discovery now that setup is complete.
            lockedSettings.getNew().setDeviceDiscoveryEnabled(true);
            settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
        }
    }

        /**
         * Only the listen address passed in is changed. Writes made here go into the settings held
         * under the update lock.
         */
        private static void applyInitialSetupToListenAddress(final ListenAddressConfig config,
                                                             final boolean useSsl,
                                                             final VdsCertificate certificate,
                                                             final SecureProtocolPolicy secureProtocolPolicy) {
            config.useSsl = useSsl;
            config.certificate = certificate;
            config.secureProtocolPolicy = secureProtocolPolicy;
        }

    @Override
    public void initialSetupCompleteForCCVault() {
        checkIfInitialSetupRequired();
    }

    @Override
    public void setupInitialSystemForDatabaseServer(String connectionString, boolean managedDb, DatabaseType databaseType) throws IOException {
        // Remove any data files.
        try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
            // Setup may only replace the database while the server is still waiting for its first
            // admin user and holds no video files. Otherwise existing media and data would be
            // wiped.
            if (initialSetupRequired != InitialSetupMode.ADMIN_USER || ! ctxt.db.videoFiles.findAll().isEmpty()) {
                throw new Error("Cannot setup " + databaseType + " Server mode - server not in initial state");
            }

            List<FileSpace> fileSpaces = ctxt.db.fileSpaces.findAll();
            // Every file space directory is deleted, so no media is left behind that the new
            // database does not know about.
            for (FileSpace fs : fileSpaces) {
                File fileToDelete = new File(fs.getPath());
                IoUtil.deleteDir(fileToDelete);
            }

            // Remove existing database files.
            File dbDir = filesystem.getPostgresDatabaseDir();
            if (dbDir.exists()) {
                IoUtil.deleteDir(dbDir);
            }

            ctxt.commit();
        }
        catch (Exception e) {
            LOG.error(e, "Failed to set up Initial System for %s", databaseType);
        }

        // Update settings.
        HashMap<String, String> databaseSettings = new HashMap<String, String>();

        databaseSettings.put("database.type", databaseType.toString());

        // A managed database sets sqlServerManageDb. An unmanaged one stops the bundled server
        // from being started.
        if (managedDb) {
            databaseSettings.put("database.sqlServerManageDb", "true");
        }
        else {
            databaseSettings.put("database.startServer", "false");
        }

        if (connectionString != null) {
            // Only the first password pair is stripped and written to a pass file, so the stored
            // connection string carries no password. The pattern also consumes the leading
            // separator. For example, ";user=a;password=xyz;db=b" gives password "xyz" and leaves
            // ";user=a;db=b". SQL Server strings use ';' between pairs and the others use '&'.
            // Matching ignores case, so "Password=" is found too.
            String passwordPattern = (databaseType == DatabaseType.SQLSERVER) ? ";password=([^;]*)" : "&password=([^&]*)";
            Pattern p = Pattern.compile(passwordPattern, Pattern.CASE_INSENSITIVE);
            Matcher nameMatcher = p.matcher(connectionString);
            if (nameMatcher.find()) {
                String password = nameMatcher.group(1);
                File passFile = PssSqlServerDatabaseServer.createPassFile(password);
                databaseSettings.put("database.passFile", passFile.getName());

                connectionString = nameMatcher.replaceFirst("");
            }
            databaseSettings.put("database.connectionString", connectionString);
        }

        // The server is restarted to apply these changes.
        initSettings.updateSettings(databaseSettings);

        LOG.info("Restarting server with new database configuration");
        // The new database settings only take effect through this restart.
        restart();
    }

    @Override
    public PssUserOrGroup findOrCreateUnknownUser() {
        PssUserOrGroup newUser = null;

        try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
            String username = "unknown";
            // A single "unknown" user is reused. It is created only when the lookup finds none,
            // and it is saved already in the DELETED state.
            newUser = ctxt.db.pssUsers.find(username, null, null, true, true);

            if (newUser == null) {
                Credentials credentials = Credentials.forAppUser(username);
                newUser = PssUserOrGroup.user(credentials, username);
                newUser.updateState(PssUserOrGroup.PssUserState.DELETED);
                ctxt.db.pssUsers.save(newUser);
            }

            ctxt.commit();
        }

        return newUser;
    }

    @Override
    public ImportLogic importLogic() {
        return importLogic;
    }

    @Override
    public void updateAssetAfterImport(DeviceFile deviceFile, long finalFileSize) {
        // Do nothing if file size unchanged
        if (deviceFile.safeGetSize() == finalFileSize) {
            return;
        }

        // We need to update the reservation
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFile df = getDeviceFileLocked(ctxt, deviceFile);
            // If the file can no longer be fetched, the commit still runs but no size update is
            // made.
            if (df != null) {
                reservationHelper.doUpdateFileSpaceObjectSize(ctxt, df, finalFileSize);
            }
            ctxt.commit();
        }
    }

    @Override
    public TvmLogic tvmLogic() {
        return tvmLogic;
    }

    @Override
    public OAuth2Logic oAuth2Logic() {
        return oAuth2Logic;
    }

    @Override
    public SamlLogic samlLogic() {
        return samlLogic;
    }

    @Override
    public TempFileAccessLogic tempFileAccessLogic() {
        return tempFileAccessLogic;
    }

    @Override
    public File getWifiTempDir() {
        return filesystem.getWifiTempDir();
    }

    @Override
    public ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long bytes) throws FileStoreUnavailableException, FilesystemFull {
        checkNotFrozen();
        try (PssHibernateThreadContext ctxt = getContext()) {
            reservationHelper.doReserveSpace(ctxt, importTemp, bytes, true, null);
            ctxt.commit();
            return importTemp;
        }
    }

    @Override
    public ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            reservationHelper.doUnreserveSpace(ctxt, importTemp, false);
            ctxt.commit();

            return importTemp;
        }
    }

    @Override
    public KeyEncryptor getKeyEncryptor() {
        return certificateLogic.getEncryptor();
    }

    @Override
    public DependencyResolver dependencyResolver() {
        return dependencyResolver;
    }

    @Override
    public ThreadLocker threadLocker() {
        return threadLocker;
    }

    public void unitTest_setInitialSetupRequired(InitialSetupMode initialSetupRequired) {
        this.initialSetupRequired = initialSetupRequired;
    }

    @Override
    public TraceRecorder traceRecorder(String trace) {
        // With tracing enabled, each call gets its own logging recorder. Otherwise a shared no-op
        // instance is returned.
        if (initSettings.isDeviceAssignmentTracingEnabled()) {
            return new LoggingTraceRecorder(trace);
        }
        else {
            return NoopTraceRecorder.INSTANCE;
        }
    }
}
