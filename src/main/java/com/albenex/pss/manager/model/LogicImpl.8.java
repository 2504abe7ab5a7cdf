package com.albenex.pss.manager.model;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.videos.ActivationMethodApplier;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.delegate.LogicLoggerDelegate;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.hibernate.Hibernate;

/**
 * Implements Logic on top of Hibernate thread contexts. Public methods open, commit or roll back
 * their own context and return entities for callers to use afterwards.
 */
public class LogicImpl implements Logic {

    private static final Log LOG = Log.makeLog();

    private Logic proxy;
    private PssDatabaseServer dbServer;
    private PssDatabase db;
    private ReservationLogicHelper reservationHelper;
    private final ThreadLocker threadLocker = new ThreadLocker();
    private PssServerListenerSet listeners = new PssServerListenerSet(this);
    private DeviceLogic deviceLogic;
    private GridLogic gridLogic;
    private ReplicationLogic replicationLogic;
    private UserAndGroupLogic userAndGroupLogic;
    private SettingsLogic settingsLogic;

    /**
     * Stops the database server before shutting down the database. The fields are not cleared
     * afterwards.
     */
    public void unittest_killDb() {
        if (dbServer != null) {
            LOG.info("Test case - force kill db server");
            dbServer.stopServer();
        }
        if (db != null) {
            LOG.info("Test case - force kill db");
            db.shutdown();
        }
    }

    @Override
    public long getReplicationVersionNumberLessThanAllFutureVersionNumbers() {
        long result = ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
        // Commits the transaction the version lookup ran in before returning the value.
        HibernateContext.commit();
        return result;
    }


    @Override
    public Basestation importBasestationMetadata(BasestationMetadata metadata, MetadataImportCache importCache) {

        if (metadata == null) {
            return null;
        }
        // Cache first: each distinct basestation metadata costs at most one findOrCreate per
        // import. Null metadata returns null, which callers count as a skip.
        Basestation basestation = importCache.basestationMap.get(metadata);
        if (basestation == null) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                basestation = ctxt.db.basestation.findOrCreate(metadata.getRandomId(), metadata.getUuid(), metadata.getDisplayName());
                importCache.basestationMap.put(metadata, basestation);
                ctxt.commit();
            }
        }
        return basestation;
    }

    @Override
    public DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String fileName,
            Date lastModifiedTime) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceAuxFile file;
            // Per-device lock makes the find-then-save pair atomic, so two threads cannot both
            // miss the lookup and each create a DeviceAuxFile for the same device and file name.
            // The device may be null, and the log message allows for that.
            synchronized (threadLocker.getLockForDeviceVideoFiles(device)) {
                file = ctxt.db.deviceAuxFiles.find(device, fileName);
                if (file == null) {
                    LOG.info("saveDeviceAuxFileForFileName: Creating file: name=%s, deviceId=%s", fileName,
                            device == null ? "(no device)" : device.getLongId());
                    file = new DeviceAuxFile(device, fileName, lastModifiedTime);
                    ctxt.db.deviceAuxFiles.save(file);
                } else {
                    // Forces the lazy file space to load while the session is open, so callers can
                    // read it after this method commits and returns.
                    Hibernate.initialize(file.getFileSpace());
                }
            }
            ctxt.commit();
            return file;
        }
    }

    private DeviceFile getDeviceFileLocked(PssHibernateThreadContext ctxt, DeviceFile df) {
        if (df instanceof VideoFile) {
            return ctxt.db.videoFiles.getLocked((VideoFile) df);
        } else if (df instanceof OriginalFile) {
            return ctxt.db.originalFiles.getLocked((OriginalFile) df);
        } else {
            // Anything that is neither a VideoFile nor an OriginalFile is cast to DeviceAuxFile,
            // so any other DeviceFile subtype would throw ClassCastException.
            return ctxt.db.deviceAuxFiles.getLocked((DeviceAuxFile) df);
        }
    }

    @Override
    public DeviceFile recoverDeviceFile(FileSpace fileSpace, Device device, String fileName, Date lastModified, long size) {
        boolean isVideoFile = PssFileType.fromFileName(fileName).isVideoFile();
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFile df;
            if (isVideoFile) {
                df = ctxt.db.videoFiles.find(device, fileName, false, false);
            } else {
                // Non-video files are created if absent, but video files are only looked up, so an
                // unknown video name yields null and nothing is recovered for it.
                df = saveOrGetDeviceAuxFileForFileName(device, fileName, lastModified);
            }
            // Files that already carry a deletion timestamp are returned untouched and get no file
            // space allocation.
            if (df != null && df.getDeletionTimeStamp() == null) {
                // The download timestamp is set only on the first completion, so recovering an
                // already complete file again leaves its original download time.
                if (!df.isFileSpaceObjectComplete()) {
                    df.setFileSpaceObjectComplete();
                    df.setDownloadTimeStamp(new Date());
                }
                df.setFileSpaceAllocation(fileSpace, size);
            }
            ctxt.commit();
            return df;
        }
    }

    @Override
    public void recoverExportDir(FileSpace fileSpace, ExportJob export, Long size) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            export = ctxt.db.exportJobs.get(export);
            // A null size also clears the file space, so the allocation is either both set or both
            // null.
            export.setFileSpaceAllocation(size == null ? null : fileSpace, size);
            ctxt.commit();
        }
    }

    @Override
    public void recoverReportDir(FileSpace fileSpace, ReportJob report, Long size) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            report = ctxt.db.reportJobs.get(report);
            report.setFileSpaceAllocation(size == null ? null : fileSpace, size);
            ctxt.commit();
        }
    }

    @Override
    public BackupFile recoverBackupFile(FileSpace fileSpace, String fileName, Date lastModified, long size) {
        BackupFile.BackupFileType bft;
        // Only these two suffixes are recognised. Any other file name returns null without saving
        // anything.
        if (fileName.endsWith(".sql.gz")) {
            bft = BackupFile.BackupFileType.POSTGRES_DATABASE;
        } else if (fileName.endsWith("incident-files.txt")) {
            bft = BackupFile.BackupFileType.INCIDENT_FILE_LIST;
        } else {
            return null;
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Recovered backups are recorded as complete, with the file's modification time used
            // as the creation time.
            BackupFile bf = new BackupFile(fileName, bft);
            bf.setCreationTimeStamp(lastModified);
            bf.setComplete(true);
            bf.setFileSpaceAllocation(fileSpace, size);
            ctxt.db.backupFiles.save(bf);
            ctxt.commit();
            return bf;
        }
    }


    @Override
    public DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile inputFile, long finalFileSize) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceAuxFile file = db.deviceAuxFiles.getLocked(inputFile);
            // If the row is not found, the input object is returned as is, with no content flag or
            // size update, and the empty transaction is still committed.
            if (file == null) {
                LOG.warn("DeviceAuxFile %s not found in updateDeviceAuxFileAfterDownload", inputFile.getId());
                file = inputFile;
            } else {
                file.setContentOkay(true);
                reservationHelper.doUpdateFileSpaceObjectSize(ctxt, file, finalFileSize);
            }
            ctxt.commit();
            return file;

        }
    }

    @Override
    public void log(AuditEntry entry) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            doLog(entry, Collections.emptyList(), true);
            ctxt.commit();
        }

    }

	@Override
	public void log(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			doLog(entry, translations, triggerMetadataReplication);
			ctxt.commit();
		}
	}

    @Override
    public void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> entries) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            LogicLoggerDelegate delegate = new LogicLoggerDelegate();
            // Fixups must run before the batch save so the stored rows carry them.
            entries.forEach(delegate::fixupAuditEntryBeforeSave);
            db.auditEntries.saveMultiIgnoringDuplicates(entries, true);
            // Activation methods are applied after the save but in the same transaction, so both
            // commit together.
            new ActivationMethodApplier(db.videoFiles).apply(entries);
            ctxt.commit();
        }
        // Listeners fire only after the context has closed, so the commit has already run. They
        // receive the whole input list as passed in.
        if (!entries.isEmpty()) {
            listeners.fireAuditEntriesLogged(entries);
        }
    }

    /**
     * call within context
     */
    private void doLog(AuditEntry entry) {
        doLog(entry, Collections.emptyList(), true);
    }

	private void doLog(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
		// Builds fresh delegate parameters on each call from the shared audit DAOs, replication
		// logic and listeners.
		var params = new LogicLoggerDelegate.LoggerDelegateParams(db.auditEntries, db.auditLogTranslations, replicationLogic(), listeners);
		new LogicLoggerDelegate().doLog(entry, translations, triggerMetadataReplication, params);
	}

    @Override
    public List<AuditEntry> findAuditEntries(Basestation basestation, Date startDate, Date endDate, List<Device> device,
            AuditEntry.EventType eventType, String videoFileUrn, String exportJobSignature,
            IncidentReference incidentReference, Digest digest, List<AuditFilterUser> user,
            String signatureFilter, String textFilter, boolean ascending, Integer startRow, Integer maxRows) {
        // A single event type becomes a one-element array. A null event type passes null, so no
        // event type filter is applied.
        AuditEntry.EventType[] eventTypes = eventType != null ? new AuditEntry.EventType[]{eventType} : null;

        List<AuditEntry> entries = db.auditEntries.find(startDate, endDate, basestation, device, false, eventTypes, null,
                videoFileUrn, exportJobSignature, incidentReference, user, digest, signatureFilter, textFilter, startRow, maxRows,
                ascending);
        // Commits the thread's Hibernate transaction after this read so it does not stay open.
        HibernateContext.commit();
        return entries;
    }

	@Override
	public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] ignoredEventTypes) {
		int result = db.auditEntries.countDevicesWithReportAuditEntries(startDate, endDate, ignoredEventTypes);
		HibernateContext.commit();
		return result;
	}

	@Override
	public void findAuditReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEventTypes,
			QueryResultProcessor<AuditEntry> resultProcessor) {
	    // Read-only context with no commit. Results stream to the processor while the context is
	    // open.
	    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
		ctxt.db.auditEntries.findDeviceReportEntries(startDate, endDate, device, ignoredEventTypes, resultProcessor);
	    }
	}

    @Override
    public void processAllAuditEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Each entity is turned into metadata inside the callback, while the read-only session
            // is still open.
            ctxt.db.auditEntries.processAll(startVersionNumber, new QueryResultProcessor<AuditEntry>() {
                @Override
                public void process(AuditEntry entry) {
                    AuditEntryMetadata metaData = new AuditEntryMetadata(entry, metadataBuilder);
                    processor.process(metaData);
                }
            });
        }
    }

    @Override
    public void importAuditEntryMetadata(List<AuditEntryMetadata> logEntryMetadata, MetadataImportCache importCache) {

        ArrayList<AuditEntry> deviceEntries = new ArrayList<>();
        ArrayList<AuditEntry> nonDeviceEntries = new ArrayList<>();

        int skipped = 0;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (AuditEntryMetadata metadata : logEntryMetadata) {
                // A missing user or basestation makes the entry unusable and it is skipped. The
                // affected device, users and incident basestation below are optional and may come
                // back null.
                AuditUser user = importAuditUser(metadata.getUser(), importCache);
                if (user == null) {
                    skipped++;
                    continue;
                }
                Basestation basestation = importBasestationMetadata(metadata.getBasestation(), importCache);
                if (basestation == null) {
                    skipped++;
                    continue;
                }
                Device affectedDevice = deviceLogic.doImportDeviceMetadata(metadata.getAffectedDevice(), importCache);
                AuditUser affectedUser = importAuditUser(metadata.getAffectedUser(), importCache);
                AuditUser oldAffectedUser = importAuditUser(metadata.getOldAffectedUser(), importCache);
                Basestation affectedIncidentBasestation = importBasestationMetadata(metadata.getAffectedIncidentBasestation(), importCache);

                AuditLocation location = importAuditLocation(metadata.getLocation(), basestation, importCache);
                AuditEntry entry = new AuditEntry(basestation, user, affectedUser, oldAffectedUser,
                        affectedDevice, affectedIncidentBasestation, metadata, location);
                new LogicLoggerDelegate().fixupAuditEntryBeforeSave(entry);

                // An entry without an event type cannot be sorted into either batch, so it is
                // counted as skipped.
                if (metadata.getEventType() == null) {
                    skipped++;
                    continue;
                }
                if (metadata.getEventType().isCreatedOnRecorder()) {
                    deviceEntries.add(entry);
                } else {
                    nonDeviceEntries.add(entry);
                }
            }
            if (skipped > 0) {
                LOG.warn("Skipped import of %s audit log entries", skipped);
            }

            // Recorder-created and other entries are saved in separate batches, with true and
            // false respectively as the second argument.
            ctxt.db.auditEntries.saveMultiIgnoringDuplicates(deviceEntries, true);
            ctxt.db.auditEntries.saveMultiIgnoringDuplicates(nonDeviceEntries, false);

            // Listeners are notified inside the open context, before commit, once per non-empty
            // batch. An empty batch fires nothing.
            if (!deviceEntries.isEmpty()) {
                listeners.fireAuditEntriesLogged(deviceEntries);
            }
            if (!nonDeviceEntries.isEmpty()) {
                listeners.fireAuditEntriesLogged(nonDeviceEntries);
            }

            ctxt.commit();
        }
    }

    @Override
    public AuditUser importAuditUser(AuditUserMetadata userMetadata, MetadataImportCache importCache) {
        if (userMetadata == null) {
            return null;
        }
        // System users map to the shared constant and are never looked up or cached.
        if (userMetadata.getUserType() == AuditUser.UserType.SYSTEM) {
            return AuditUser.SYSTEM_USER;
        }
        // The import cache is keyed by the metadata object, so repeated references within one
        // import reuse the first result instead of querying again.
        AuditUser user = importCache.auditUserMap.get(userMetadata);
        if (user == null) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                user = ctxt.db.auditUsers.findOrCreate(userMetadata);
                importCache.auditUserMap.put(userMetadata, user);
                ctxt.commit();
            }
        }
        return user;
    }

    @Override
    public AuditLocation importAuditLocation(AuditLocationMetadata locationMetadata, Basestation fromBasestation, MetadataImportCache importCache) {
        if (locationMetadata == null) {
            return null;
        }
        AuditLocation location = importCache.auditLocationMap.get(locationMetadata);
        if (location == null) {
            // A location without a basestation of its own falls back to the basestation of the
            // entry that refers to it.
            Basestation basestation = locationMetadata.getBasestation() == null ? fromBasestation
                    : importBasestationMetadata(locationMetadata.getBasestation(), importCache);
            try (PssHibernateThreadContext ctxt = getContext()) {
                location = ctxt.db.auditLocation.findOrCreate(basestation, locationMetadata.getType(),
                        locationMetadata.getIdentifier(), locationMetadata.getDisplayName());
                importCache.auditLocationMap.put(locationMetadata, location);
                ctxt.commit();
            }
        }
        return location;
    }

    @Override
    public void processAllChargeEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.chargeEntries.processAll(startVersionNumber, new QueryResultProcessor<ChargeEntry>() {
                @Override
                public void process(ChargeEntry entry) {
                    ChargeEntryMetadata metaData = new ChargeEntryMetadata(entry, metadataBuilder);
                    processor.process(metaData);
                }
            });
        }
    }

    @Override
    public void importChargeEntryMetadata(List<ChargeEntryMetadata> chargeEntryMetadata, MetadataImportCache importCache) {

        ArrayList<ChargeEntry> entries = new ArrayList<>();

        int skipped = 0;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (ChargeEntryMetadata metadata : chargeEntryMetadata) {
                Device device = deviceLogic.doImportDeviceMetadata(metadata.getDevice(), importCache);
                if (device == null) {
                    skipped++;
                    continue;
                }
                entries.add(new ChargeEntry(metadata.getRowType(), device, metadata.getLogTimestamp(), metadata.getDataTimestamp(),
                        metadata.getSystemState(), metadata.getPowerState(), metadata.getChargerState(),
                        metadata.getBattery(), metadata.getTemperature(), metadata.getUptime(),
                        metadata.getTimeSinceFullyCharged(), metadata.getTripTime(), metadata.getTimeRecording(),
                        metadata.getTimeSuspended(), metadata.getShutdownReason() == null ? "-" : metadata.getShutdownReason(),
                        metadata.getTimeShutdown()));
            }
            if (skipped > 0) {
                LOG.warn("Skipped import of %s chargeEntries", skipped);
            }
            // mergeEntries returns how many rows were inserted. The info line is logged only when
            // that count is above zero.
            int count = ctxt.db.chargeEntries.mergeEntries(entries);
            if (count > 0) {
                LOG.info("Inserted %s charge log entries from metadata", count);
            }
            ctxt.commit();
        }
    }

    @Override
    public void processAllUserPairingMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<UserPairingProfileMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.bleProfileDao.processAll(startVersionNumber, profile -> {
                // Only profiles whose user carries the replicated origin flag are exported. Others
                // are passed over silently.
                if (profile.getUser().hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
                    UserPairingProfileMetadata metadata = new UserPairingProfileMetadata(profile);
                    processor.process(metadata);
                }
            });
        }
    }

    @Override
    public void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> userPairingProfileMetadata, MetadataImportCache importCache) {

        BluetoothPairingDbLogic.BtPairingConsolidationResult result = deviceLogic.btPairingDbLogic()
                .consolidateIncomingPairingProfiles(userPairingProfileMetadata, true);
        // A configuration change fires only when consolidation reports changes, and it carries the
        // newest pairing database version.
        if (result.changes()) {
            ConfigChangeInfo changeInfo = new ConfigChangeInfo();
            changeInfo.userPairingProfileChanged = true;
            changeInfo.newMaxUserPairingDbVersion = result.latestDbVersion();
            fireConfigurationChanged(changeInfo);
        }
    }

    @Override
    public void processAllOfficerPreferencesMetadata(Long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<OfficerPreferencesMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.officerPreferences.processAll(startVersionNumber, preferences -> {
                // As with pairing profiles, only preferences of users with the replicated origin
                // flag are exported.
                if (preferences.getUser().hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
                    OfficerPreferencesMetadata metadata = new OfficerPreferencesMetadata(preferences);
                    processor.process(metadata);
                }
            });
        }
    }

    @Override
    public void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries, MetadataImportCache importCache) {

        UserAndGroupLogic.OfficerPreferencesConsolidationResult result = userAndGroupLogic
                .consolidateIncomingOfficerPreferences(pendingOfficerPreferencesEntries, true);
        // A configuration change fires only when consolidation reports changes.
        if (result.changes) {
            ConfigChangeInfo changeInfo = new ConfigChangeInfo();
            changeInfo.officerPreferencesUpdated = true;
            fireConfigurationChanged(changeInfo);
        }
    }

    @Override
    public SettingsController getSettings() {
        // Returns null when no settings logic has been set.
        return settingsLogic == null ? null : settingsLogic.getSettings();
    }

    @Override
    public SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock lockedSettings,
            FileSpace updatedFileSpace, AuditSession auditSession) {
        SettingsValidator.SettingsUpdateReport report = new SettingsValidator.SettingsUpdateReport();
        // Validation runs in its own outer context. A blocking error rolls it back and returns the
        // report without applying anything.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            new SettingsValidator().validateFilespaceUpdate(report, proxy, lockedSettings.getOldFileSpaceCollection().getFileSpaces(),
                    updatedFileSpace);
            if (!report.canContinue()) {
                // a NO_LIVE_FOOTAGE error does not block the update
                if (report.getFirstError() == null ||
                        report.getFirstError().code != UpdateValidationError.ValidationErrorCode.NO_LIVE_FOOTAGE) {
                    ctxt.rollback();
                    return report;
                }
            }
            ctxt.commit();
        }
        // Applied only after the validation context has committed. The reservation helper is then
        // told about the change, and only after that is it broadcast to the grid.
        updateFileSpaces(lockedSettings, true, auditSession);
        reservationHelper.fileSpaceAllocationChanged();
        gridLogic().broadcastFileSpaceConfigChange();
        return report;
    }

    @Override
    public void fireConfigurationChanged(ConfigChangeInfo changes) {
        listeners.fireConfigurationChanged(changes);
    }

    @Override
    public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report) {
        listeners.firePlatformChangeStatusUpdated(report);
    }
}
