package com.albenex.pss.manager.model;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.deletion.DeletionPolicyDelegate;
import com.albenex.pss.manager.model.deletion.FileDeletionFailure;
import com.albenex.pss.manager.model.download.BackgroundAttachedFilesPurger;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.ImportProfileResource;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.StringUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class LogicImpl implements Logic
{
	private static final Log LOG = Log.makeLog();


	/*
	 * Set when unit tests create more than one Logic; skips the first startup setup tasks
	 * and the lookup of the previous shutdown time.
	 */
	private static boolean unitTestingAndNotFirstLogicStartup;

	private Logic proxy;

	private PssDatabase db;

	private FileStorageLogic fileStorageLogic;

	private InitSettings initSettings;

	private final Site site;

	private DeletionThread deletionThread;

	private ScheduledExecutorService longTaskExecutor;

	private DownloadManager downloadManager;

	private PssServerListenerSet listeners = new PssServerListenerSet( this );

	private Timer systemEventTimer = new SaferTimer( "system-event-timer", true );

	private VdsLogic vdsLogic;

	private DeviceLogic deviceLogic;

	private DockControllerLogic dockControllerLogic;

	private EvacuationLogic evacuationLogic;

	private final Object recordServiceUpMutex = new Object();

	private Date lastShutdownTime;

	private long serviceStartTime;

	private CustomFieldsLogic customFieldsLogic;

	private CertificateLogic certificateLogic;

	private SettingsLogic settingsLogic;

	private InitialSetupMode initialSetupRequired;

	private DependencyResolver dependencyResolver;

	private DeletionPolicyDelegate deletionPolicyDelegate;

	private void updateFileSpaces( SettingsController.FileSpaceUpdateLock lockedSettings, boolean audit, AuditSession auditSession )
	{
		// The lock supplies both collections. The old collection is updated in place from the new
		// one and is what gets persisted.
		FileSpaceCollection fileSpaces = lockedSettings.getOldFileSpaceCollection();
		FileSpaceCollection newFileSpaces = lockedSettings.getNewFileSpaceCollection();

		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			// Listeners get a status update before any file space changes.
			listeners.fireServiceStatusUpdated( false );
			fileSpaces.updateFileSpaces( proxy, newFileSpaces, audit, auditSession );

			for( FileSpace fileSpace : fileSpaces.getFileSpaces() )
			{
				// A file space with no id has never been stored, so it is saved. Every other one
				// is updated.
				if( fileSpace.getId() == null )
				{
					db.fileSpaces.save( fileSpace );
				}
				else
				{
					db.fileSpaces.update( fileSpace );
				}
			}

			ctxt.commit();
		}

		// Only reached after the commit, so if the transaction throws, the lock is never told the
		// new collection was saved and file storage keeps its old settings.
		lockedSettings.newFileSpaceCollectionSaved( fileSpaces );
		fileStorageLogic.updateSettings( fileSpaces.getFileSpaces() );
		// Retrying downloads and starting evacuations can take a long time, so they run on the
		// executor against the committed file spaces, and the caller does not wait.
		longTaskExecutor.execute( () ->
		{
			deviceLogic.retryDownloads();
			evacuationLogic.checkForAndStartEvacuations();
		} );
	}

	@Override
	public void updateVdsSite( VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear, AuditSession auditSession )
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			updateVdsSiteAccount( auditSession, vdsSiteAccount, allowBasestationClear );
			ctxt.commit();
		}

		// Delay 0 runs the export cleanup on the timer thread as soon as possible. Because it is
		// scheduled after the commit, it sees the updated account.
		systemEventTimer.schedule( new TimerTask()
		{
			@Override public void run()
			{
				vdsLogic.getSiteExportManager().cleanupExportJobsForDeletedAndDisabledAccounts();
			}
		}, 0 );
	}

	@Override
	public void fileSpaceUpgraded( FileSpace fs )
	{
		// Every stored file space equal to the upgraded one is updated, and each gets its own
		// context and commit. Only the upgrade flag and the cluster size are copied across.
		for( FileSpace dbfs : settingsLogic.getSettings().getFileSpaces() )
		{
			if( ObjectUtil.areEqual( fs, dbfs ) )
			{
				dbfs.setUpgradeRequired( false );
				dbfs.setClusterSize( fs.getClusterSize() );

				try( PssHibernateThreadContext ctxt = getContext() )
				{
					ctxt.db.fileSpaces.update( dbfs );
					ctxt.commit();
				}
			}
		}
	}

	private void updateVdsSiteAccount( AuditSession auditSession, VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear )
	{
		// The site manager sets this flag when the account change needs a metadata export job.
		MutableBoolean createMetadataJob = new MutableBoolean( false );
		vdsLogic.getSiteManager().addOrUpdateAccount( vdsSiteAccount, allowBasestationClear, createMetadataJob );
		if( createMetadataJob.booleanValue() )
		{
			findOrCreateVdsMetadataExport( auditSession, vdsSiteAccount, true );
		}
	}

	@Override
	public InitSettings getInitSettings()
	{
		return initSettings;
	}

	@Override
	public Site getSite()
	{
		return site;
	}

	@Override
	public boolean hasDefaultFileSpaceEncryption()
	{
		//Storage not auto-configured AND not running under JUnit.
		return !getSite().isAutoConfigureStorage() && !OsUtil.RUNNING_IN_JUNIT;
	}

	private DeletionPolicyDelegate deletionPolicyDelegate()
	{
		// Created on first use and reused after that.
		if( deletionPolicyDelegate == null )
		{
			deletionPolicyDelegate = new DeletionPolicyDelegate( this );
		}
		return deletionPolicyDelegate;
	}

	@Override
	public List<FileDeletionFailure> deleteDeviceFiles( Collection<? extends DeviceFile> videoFiles, AuditSession auditSession, boolean preserveData )
	{
		return deletionPolicyDelegate().doDeleteDeviceFiles( videoFiles, auditSession, false, preserveData );
	}

	@Override
	public void applyDeletionPolicy( AuditSession auditSession )
	{
		deletionPolicyDelegate().applyDeletionPolicy( auditSession );
	}

	@Override
	public DeletionThreadFailWarning cleanupUnusedAttachments( DeletionPolicy policy, AuditSession auditSession )
	{
		return deletionPolicyDelegate().cleanupUnusedAttachments( policy, auditSession );
	}

	/** Adds the BackgroundAttachedFilesPurger to the DeletionThread */
	@Override
	public void addAttachedFilePurgeTask()
	{
		deletionThread.addBackgroundTask( new BackgroundAttachedFilesPurger( this ) );
	}

	@Override public void processAllGeoLocationEntryMetadata( long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor )
	{
		// Read-only context. Each entry from startVersionNumber on is wrapped and handed to the
		// processor as it is read, instead of being collected first.
		try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
		{
			ctxt.db.geoFixEntries.processAll( startVersionNumber, ( GeoFixEntry entry ) ->
			{
				GeoFixEntryMetadata metadata = new GeoFixEntryMetadata( entry, metadataBuilder );
				processor.process( metadata );
			} );
		}
	}

	@Override public void importGeoLocationEntryMetadata( List<GeoFixEntryMetadata> geoLocationEntryMetadata, MetadataImportCache importCache )
	{
		ArrayList<GeoFixEntry> entries = new ArrayList<>();
		// An entry with no resolvable device, timestamp or fix is dropped and only counted. The
		// operator may end up null.
		int skipped = 0;
		try( PssHibernateThreadContext ctxt = getContext() )
		{
			for( GeoFixEntryMetadata metadata : geoLocationEntryMetadata )
			{
				// Try to get a device
				Device device = deviceLogic.doImportDeviceMetadata( metadata.getDevice(), importCache );
				if( device == null )
				{
					skipped++;
					continue;
				}

				// device found.. use remaining metadata

				// Try to get a time stamp
				Date timeStamp = metadata.getTimestamp();
				if( timeStamp == null )
				{
					skipped++;
					continue;
				}

				// time ok, get the fix
				GeoFix fix = metadata.getFix();
				if( fix == null )
				{
					skipped++;
					continue;
				}

				// ok, got everything.. try to get the source if possible .. if not fine
				GeoFixEntry.GeoLocationSource source = metadata.getSource();
				if( source == null )
				{
					// default if not set = "user"
					source = GeoFixEntry.GeoLocationSource.USER;
				}

				PssUserOrGroup operator = importDeviceOperatorMetadata( metadata.getOperator(), importCache );

				// ok, valid
				entries.add( new GeoFixEntry( source, device, operator, timeStamp, fix, metadata.isDeleted() ) );
			}

			if( skipped > 0 )
			{
				LOG.warn( "Skipped import of %s geoLocationEntries", skipped );
			}

			// Merged in one batch and one commit after the loop, so an empty or fully skipped
			// input still merges an empty list.
			ctxt.db.geoFixEntries.mergeIncomingEntries( entries );

			ctxt.commit();
		}
	}

	@Override public void bandwidthRuleUpdated( VdsSiteBandwidthRule newRule, AuditSession auditSession )
	{
		vdsLogic.getSiteManager().bandwidthRuleUpdated( newRule, auditSession );
		dockControllerLogic.bandwidthRuleUpdated( newRule, auditSession );
		dependencyResolver.getInstanceOf( DeviceGroupLogic.class ).bandwidthRuleUpdated( newRule, auditSession );
	}

	@Override public List<Device> getConfiguredDevices()
	{
		List<Device> devices = db.devices.findAll();
		// The list returned by findAll must be mutable for this. Source devices do not count as
		// configured.
		devices.removeIf( Device::isSource );
		HibernateContext.commit();
		return devices;
	}

	@Override public boolean hasLiveDownloads()
	{
		DownloadManager mgr = getDownloadManager();
		// Before a download manager exists, this reports no live downloads.
		return mgr != null && mgr.hasLiveDownloads();
	}

	@Override public DownloadManager getDownloadManager()
	{
		return downloadManager;
	}

	@Override public VideoFile downloadCompleted( DownloadImpl download )
	{
		VideoFile videoFile = download.getMediaFile();
		// Listeners hear only about downloads that produced a media file. A null result is passed
		// back unchanged.
		if( videoFile != null )
		{
			listeners.fireVideoDownloadCompleted( videoFile );
		}
		return videoFile;
	}

	@Override
	public PssUserOrGroup importDeviceOperatorMetadata( DeviceOperatorMetadata metadata, MetadataImportCache importCache )
	{
		// Returns null when metadata is null or has no name. Nameless metadata is not cached, so
		// it is logged again on every occurrence.
		PssUserOrGroup ret;
		try( PssHibernateThreadContext ctxt = getContext() )
		{
			//Have we already imported this operator?
			ret = metadata != null ? importCache.deviceOperatorMap.get( metadata ) : null;
			if( ret == null && metadata != null )
			{
				String operatorName = metadata.getName();
				if( operatorName == null )
				{
					LOG.error( "No operator name in operator metadata" );
				}
				else
				{
					ret = db.pssUsersAndGroups.findByName( operatorName, true );
					if( ret == null )
					{
						// An operator unknown to this server is created already marked deleted, so
						// imported history keeps a name without adding an active user.
						LOG.info( "Creating operator from metadata: %s", operatorName );
						ret = PssUserOrGroup.user( Credentials.forAppUser( operatorName, null ), "" );
						ret.setDeleted();
						db.pssUsers.save( ret );
					}
					//Remember the operator for later imports
					importCache.deviceOperatorMap.put( metadata, ret );
				}
			}
			ctxt.commit();
		}
		return ret;
	}

	private void setClipVideoFiles( IncidentVideoClip clip, List<String> videoUrns )
	{
		// Check if the urns match or not
		List<VideoFile> videoFiles = clip.getVideoFiles();
		List<String> currentUrns = videoFiles.stream().map( vf -> vf.getUrn() ).collect( Collectors.toList() );
		// List equality depends on order, so the same URNs in a different order also cause a
		// reload.
		if( !videoUrns.equals( currentUrns ) )
		{
			// Not equal so clear out the existing videoFiles so we can set the new ones
			videoFiles.clear();
			for( String urn : videoUrns )
			{
				// Unknown URNs are dropped, so the clip can end up with fewer files than URNs.
				// Such a clip never matches, and it is rebuilt on every call.
				VideoFile vf = db.videoFiles.getByUrn( urn );
				if( vf != null )
				{
					videoFiles.add( vf );
				}
			}
		}
	}

	private void setIncidentSignature( Incident incident )
	{
		// An existing signature is never replaced.
		if( StringUtil.isEmpty( incident.getSignature() ) )
		{
			String newSignature;
			if( incident.getParentIncident() != null )
			{
				// The new incident (that has no signature) is a child incident
				newSignature = incident.getParentIncident().getSignature() + '-' + incident.getDisplaySignature();
			}
			else
			{
				// The new incident isn't a child incident, set a unique signature
				do
				{
					// Regenerated until no local-basestation incident has the same signature.
					newSignature = Incident.generateSignature();
				}
				while( db.incidents.findBySignature( Basestation.LOCAL, newSignature ) != null );
			}

			incident.setSignature( newSignature );
		}
	}

	/**
	 * This is a good place to put data manipulation  - either one off hacks or automated
	 * migration on releases
	 */
	private void dataManipulation()
	{
		// A second Logic in one test run would repeat the one-off migrations against data that is
		// already migrated.
		if( unitTestingAndNotFirstLogicStartup )
		{
			return;
		}

		CustomFields.populateDefaultCustomFieldValidators( this );
		CustomFields.populateCustomFieldDefaultsAndBuiltins( this );
		setDefaultX100X200LedVibrate();
		resetReportDatesToUtcMidnight();
		fillMissingIncidentSignatures();
		CustomFields.populateCustomFieldUrlValidator( this );
		//after custom fields have been populated
		ImportProfileResource.initialiseDefaultProfile( this );

		// Runs last, after all other startup data changes.
		clearDeviceAvailabilities();
	}

	private void setupServiceUpTracking()
	{
		// nanoTime is used because it does not jump when the wall clock changes. It is only good
		// for measuring elapsed time.
		serviceStartTime = System.nanoTime();

		if( unitTestingAndNotFirstLogicStartup )
		{
			// we won't have a record from a previous run though so just make it now
			lastShutdownTime = new Date();
		}
		else
		{
			try( PssHibernateThreadContext ctxt = getContext() )
			{
				// Note this is the outgoing shutdown time
				lastShutdownTime = ctxt.db.serviceUptimeRecord.getEstimatedShutdownTime();

				ctxt.commit();
			}
		}

		// Record service as up every minute
		longTaskExecutor.scheduleWithFixedDelay( this::recordServiceUp, 0, 1, TimeUnit.MINUTES );
	}

	private void recordServiceUp()
	{
		//Don't want several tasks updating the uptime record at the same time
		synchronized( recordServiceUpMutex )
		{
			try( PssHibernateThreadContext ctxt = getContext() )
			{
				ctxt.db.serviceUptimeRecord.recordServiceUp();
				ctxt.commit();
			}
			catch( Throwable t )
			{
				// Failures are only logged, because an exception thrown out of a scheduled task
				// would cancel later runs.
				LOG.error( t, "Error recording service up" );
			}
		}
	}

	@Override public long getServiceUptime()
	{
		// In nanoseconds, for example 90 s gives 90000000000. It stays 0 until tracking has been
		// set up.
		return serviceStartTime > 0 ? System.nanoTime() - serviceStartTime : 0;
	}

	/*
	 * Stays null unless:
	 * - another server holds the db mutex (NOT_PRIMARY_SERVER), or
	 * - the installation flags require initial setup and the site doesn't auto accept (ADMIN_USER)
	 */
	private void checkIfInitialSetupRequired()
	{
		// Reset on every call, so a mode from an earlier check never lingers.
		initialSetupRequired = null;

		// When another server holds the mutex, that takes precedence and the installation flags
		// are not read.
		if( db.getOtherDbMutexHolderName() != null )
		{
			initialSetupRequired = InitialSetupMode.NOT_PRIMARY_SERVER;
			return;
		}

		try
		{
			try( PssHibernateThreadContext ctxt = getOuterContext( false ) )
			{
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				if( installationFlags.getRequiresInitialSetup() )
				{
					if( site.autoAcceptAgreement() || OsUtil.RUNNING_IN_JUNIT )
					{
						installationFlags.setRequiresInitialSetup( false );
					}
					else
					{
						initialSetupRequired = InitialSetupMode.ADMIN_USER;
					}
				}
				ctxt.commit();
			}
		}
		catch( Exception e )
		{
			// Any failure here aborts startup, because continuing would leave the setup mode
			// unknown.
			throw new Error( e );
		}
	}

	private void migrateEmailInitSettingsToSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			// This one-time migration is guarded by an installation flag, and the flag is
			// committed in the same transaction.
			if( !installationFlags.isMovedEmailProperties() )
			{
				EmailProperties emailProperties = new EmailProperties();
				emailProperties.emailUsername = initSettings.getEmailUsername();
				// If encryption throws, the context closes without a commit. The flag stays unset
				// and the migration is tried again on the next start.
				emailProperties.emailPassword = certificateLogic().getEncryptor().encrypt( initSettings.getEmailPassword() );
				emailProperties.emailFrom = initSettings.getEmailFrom();
				emailProperties.emailProperties = new ArrayList<>();
				for( Map.Entry<String, String> entry : initSettings.getMailProperties().entrySet() )
				{
					emailProperties.emailProperties.add( new EmailProperty( entry.getKey(), entry.getValue() ) );
				}

				installationFlags.setMovedEmailProperties( true );

				emailProperties.enable = !StringUtil.isEmpty( emailProperties.emailUsername )
						|| !StringUtil.isEmpty( emailProperties.emailPassword )
						|| !StringUtil.isEmpty( emailProperties.emailFrom )
						|| !emailProperties.emailProperties.isEmpty();

				LOG.info( "Migrated Email Properties from init settings to settings." );

				// The settings write waits until the flag has committed, so a rolled-back flag
				// cannot leave migrated settings behind.
				ctxt.onCommit( () ->
				{
					try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
					{
						lockedSettings.getNew().setEmailProperties( emailProperties );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				} );
			}
			ctxt.commit();
		}
		catch( ScrambleKeyMissingException | EncryptionFailureException e )
		{
			LOG.error( e, "Failed to encrypt password when migrating email properties" );
		}
	}

	private void migrateDeviceMaintenanceInitSettingsToSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.isMovedDeviceMaintenanceProperties() )
			{
				LOG.info( "Migrating Device Maintenance properties from init settings to settings." );
				// Deferred until commit, as with the email migration.
				ctxt.onCommit( () ->
				{
					try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
					{
						lockedSettings.getNew().setDeviceMaintenanceDockedEnabled( initSettings.getDeviceMaintenanceDocked() );
						lockedSettings.getNew().setDeviceScheduledMaintenanceEnabled( initSettings.getDeviceMaintenanceScheduled() );
						lockedSettings.getNew().setDeviceScheduledMaintenanceHour( initSettings.getDeviceMaintenanceHour() );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				} );
				installationFlags.setMovedDeviceMaintenanceProperties( true );
			}
			ctxt.commit();
		}
	}

	private void setRfidDefaultSettingsBasedOnInitSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.getUpdatedRfidDefaultSettings() )
			{
				if( !RfidLogic.isDefaultLegacyConfig( initSettings ) )
				{
					LOG.info( "Updating default RFID settings to use legacy config based on current advanced settings" );

					ctxt.onCommit( () ->
					{
						try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
						{
							RfidSettings rfidSettings = new RfidSettings();

							rfidSettings.useLegacySettings = true;
							lockedSettings.getNew().setRfidSettings( rfidSettings );
							settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
						}
					} );
				}

				// Set even when the config is the default, so the check happens only once and
				// later user choices are left alone.
				installationFlags.setUpdatedRfidDefaultSettings( true );
			}
			ctxt.commit();
		}
	}

	private void removeUnassignedRecordingUserWhenUnassignedRecordingIsOff()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.isRemoveUnassignedRecordingUser() )
			{
				// Unlike the other migrations, the settings update runs inside the transaction. If
				// it throws, the flag is not committed and the step is retried.
				try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
				{
					Settings settings = lockedSettings.getNew();
					if( !settings.isUnassignedRecordingEnabled() )
					{
						settings.setUnassignedRecordingUsername( null );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				}
				// Set whether or not anything changed, so this runs only once.
				installationFlags.setRemoveUnassignedRecordingUser( true );
			}
			ctxt.commit();
		}
	}

	private void renameReferenceCodeCustomField()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.getRenameReferenceCodeCustomField() )
			{
				List<CustomField> referenceCodeField = ctxt.db.customFields.find( CustomFieldFamily.INCIDENT_ALL, "reference-code" );
				if( !CollectionUtil.isEmpty( referenceCodeField ) )
				{
					// Only the first matching field is considered.
					CustomField field = referenceCodeField.getFirst();
					String displayName = field.getDisplayName();
					// Only a user-defined field that still has the exact old name is renamed, so a
					// name the user has changed is kept.
					if( field.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED && displayName.equals( "Reference Code" ) )
					{
						LOG.info( "Renaming 'Reference Code' custom field to 'Ref No'" );

						// Renamed for the "en" locale only.
						field.setDisplayName( "Ref No", CFLocale.fromServerLocale( "en" ) );
						customFieldsLogic().updateCustomField( field );
					}
				}
				// Set even when no field matched, so the rename is never tried again.
				installationFlags.setRenameReferenceCodeCustomField( true );
			}
			ctxt.commit();
		}
	}

}
