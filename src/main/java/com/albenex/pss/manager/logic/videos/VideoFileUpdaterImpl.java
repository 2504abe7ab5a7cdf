/*
 * Creates and updates persisted VideoFile records for several entry points: recordings reported by
 * an agent, lookups by local file name, imported files, metadata gathered after a download, and
 * user edits to location, properties, security and transform. Most methods follow the same
 * pattern. They take the per-device video-file lock from ThreadLocker, load or create the entity
 * through a repository, and apply changes while writing audit entries. They then register
 * notification and replication callbacks with onSaveChanges and finish with saveChanges.
 * createAutomaticVideoSharesForNew adds shares derived from the owner and is reused after imports
 * and downloads.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.PreparationConfig;
import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoFixEntry.GeoLocationSource;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.ImportFileApprover;
import com.albenex.pss.manager.model.IncidentChanges;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.QualityReport;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.ThreadLocker;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditUserRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext;
import com.albenex.pss.manager.repositories.GeoFixEntryRepository;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Ternary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Spring builds this component; most collaborators are taken from the shared Logic object rather
 * than injected one by one.
 */
@Component
public class VideoFileUpdaterImpl implements VideoFileUpdater {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	/**
	 * Supplies the per-device monitor objects. Every public method except
	 * createAutomaticVideoSharesForNew synchronises on the lock for the video's device before
	 * touching repositories, so these methods don't interleave on videos of one device.
	 */
	private final ThreadLocker threadLocker;
	private final AuditLogic auditLogic;
	private final DeviceLogic deviceLogic;
	private final GridLogic gridLogic;
	private final IncidentLogic incidentLogic;
	private final RecordingExportLogic recordingExportLogic;
	private final ReplicationLogic replicationLogic;
	private final ReservationLogicHelper reservationLogicHelper;
	private final VideoFileAutoExportJobBuilder exportJobBuilder;
	private final AuditLogger auditLogger;
	/**
	 * Notifications are registered through onSaveChanges before saveChanges is called, so
	 * listeners are tied to the save rather than fired while the entity is still being edited.
	 */
	private final VideoFileUpdateNotifierImpl updateNotifier;
	/**
	 * Methods that use several repositories get them from one shared-context factory, so a single
	 * saveChanges call saves all of their work.
	 */
	private final EntityRepositoryFactory entityRepositoryFactory;

	/**
	 * The sub-logic objects are resolved from Logic once, here, so Logic must already be able to
	 * supply them when this component is built.
	 */
	public VideoFileUpdaterImpl(Logic logic, VideoFileAutoExportJobBuilder exportJobBuilder, AuditLogger auditLogger,
								VideoFileUpdateNotifierImpl updateNotifier, EntityRepositoryFactory entityRepositoryFactory ) {
		this.logic = logic;
		this.threadLocker = logic.threadLocker();
		this.deviceLogic = logic.deviceLogic();
		this.incidentLogic = logic.incidentLogic();
		this.replicationLogic = logic.replicationLogic();
		this.auditLogic = logic.auditLogic();
		this.gridLogic = logic.gridLogic();
		this.recordingExportLogic = logic.recordingExportLogic();
		this.reservationLogicHelper = logic.reservationHelper();
		this.exportJobBuilder = exportJobBuilder;
		this.auditLogger = auditLogger;
		this.updateNotifier = updateNotifier;
		this.entityRepositoryFactory = entityRepositoryFactory;
	}

	/**
	 * Adds a share for each user or group that the repository returns for the video's owner,
	 * audits each share that is new, and sends one notification with the set of added shares. It
	 * takes no device lock itself; the callers in this class invoke it while they hold the lock
	 * and pass a null audit session.
	 */
	@Override
	public void createAutomaticVideoSharesForNew(VideoFile videoFile, AuditSession auditSession)
	{
		// The share changes and the audit-user lookups share one factory, so the saveChanges at
		// the end saves them together.
		try(   DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedContext();

			   PssUserAndGroupRepository pssUserAndGroupRepo = repositoryFactory.create(PssUserAndGroupRepository.class);
			   AuditUserRepository auditUserRepo = repositoryFactory.create(AuditUserRepository.class);
		)
		{
			// Only shares that did not exist before go into this set. If the owner has no targets,
			// or every target already shares the video, the set stays empty and the notification
			// is still registered.
			Set<PssUserOrGroup> addShares = new HashSet<>();

			for ( PssUserOrGroup newUser : pssUserAndGroupRepo.findCreateVideoSharesFor( videoFile.getOwner() ) )
			{
				// if there was no previous value, then there wasn't an existing share
				if ( videoFile.getShares().putIfAbsent( newUser, new ShareDetails( DateUtil.getNow() ) ) == null )
				{
					addShares.add( newUser );
					// findOrCreate makes sure an audit-user record exists for the new sharer
					// before the audit entry refers to it.
					auditLogic.logAudit(	AuditEntryBuilder.create( auditSession ).withAffectedVideo( videoFile )
													.withAffectedUserOrGroup( auditUserRepo.findOrCreate( newUser, null ) ),
											AuditTemplateType.FOOTAGE_ADD_SHARE_AUTO, newUser );
				}
			}

			// addShares is the only change set passed; the owner, previous-owner and removed-share
			// arguments are left null.
			repositoryFactory.onSaveChanges(() -> updateNotifier.notifyOfUpdated( videoFile, null, null, addShares, null, false) );
			repositoryFactory.saveChanges();
		}
	}

	/**
	 * On the first call for a device and local name, creates and saves the video for an agent
	 * recording. A repeat call creates no second record and may only upgrade the bookmark state.
	 * Both paths then refresh export state and save under the device lock, and the managed entity
	 * is returned.
	 */
	@Override
	public VideoFile saveForExternalAgent( Device device, String localName, String originalName, boolean multiFile,
										   PssUserOrGroup assignedOperator, DeviceOperatorMetadata fileOperator,
										   Date startTimestamp, Date endTimestamp, Date recordingStartTimestamp,
										   long durationInTicks,  boolean prerecord, int prerecordSecs, UUID recordingId,
										   int index, boolean recordingBookmarked, PssUserOrGroup overrideOwner,
										   boolean routineRecording ) {
		synchronized( threadLocker.getLockForDeviceVideoFiles( device ) ) {

			try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createOuter( VideoFileRepository.class, true )) {

				VideoFile videoFile = videoFileRepo.find( device, localName, true, false );

				if ( videoFile == null ) {
					LOG.info("VidForAgent: Creating video: device=%s, name=%s", device.getDisplayId(), localName );

					PssUserOrGroup operator;
					// The operator described in the file is imported only when it differs from the
					// operator assigned to the device. For example, if the file names B and the
					// device is assigned A, B is imported and used. If they are equivalent, or the
					// file names no operator, A is used without an import.
					if ( fileOperator != null && !fileOperator.isEquivalentTo( assignedOperator ) ){
						operator = logic.importDeviceOperatorMetadata(  fileOperator, new MetadataImportCache() );
					}
					else{
						operator = assignedOperator;
					}

					// An explicit overrideOwner wins; otherwise the resolved operator becomes the
					// owner, which is null when both operator sources are null.
					PssUserOrGroup owner = overrideOwner != null ? overrideOwner : operator;

					// A bookmarked recording is tagged with the fixed BOOKMARKED_RECORDING config;
					// otherwise the config stays null.
					String bookmarkConfig = recordingBookmarked ? VideoBookmarkConfig.BOOKMARKED_RECORDING : null;
					videoFile = new VideoFile( device, localName, originalName, startTimestamp, endTimestamp, operator,
											   prerecord, recordingId, index, 0, owner );
					videoFile.setDuration( durationInTicks );
					videoFile.setPrerecordSecs( prerecordSecs );
					videoFile.setDownloadTimeStamp( new Date() );
					videoFile.setBookmarkConfig( bookmarkConfig );
					videoFile.setMultiFile( multiFile );
					videoFile.setRecordingStartTimeStamp( recordingStartTimestamp);
					videoFile.setRoutineRecording( routineRecording );

					// save registers the new entity in the repository; saveChanges further down
					// commits it together with the export update.
					videoFileRepo.save( videoFile );
				}
				else {

					// mark an existing video as bookmarked if it has no bookmark config yet
					if ( recordingBookmarked && videoFile.getBookmarkConfig() == null ) {

						videoFile.setBookmarkConfig( VideoBookmarkConfig.BOOKMARKED_RECORDING );

						// only notify once the content is known to be okay
						VideoFile vf = videoFile;
						if ( videoFile.isContentOkay() ) {
							// The lambda captures vf because videoFile is reassigned in this
							// method and so cannot be captured directly.
							videoFileRepo.onSaveChanges( () -> updateNotifier.notifyOfUpdated( vf ) );
						}
					}
				}

				// Runs for both new and existing videos, so export state reflects the values just
				// saved or found.
				recordingExportLogic.updateVideoFile( videoFile );
				videoFileRepo.initialise( videoFile );
				videoFileRepo.saveChanges();

				return videoFile;
			}
		}
	}

	/**
	 * Returns the video for a device and local name. When none exists, it creates a bare record
	 * holding only the device and name. Device may be null, as the log line allows.
	 */
	@Override
	public VideoFile saveOrGetByLocalFileName(Device device, String localName, boolean fetchAssetFiles) {

		try(VideoFileRepository videoFileRepo = entityRepositoryFactory.create(VideoFileRepository.class)) {

			VideoFile video;

			// The repository is opened outside the lock, but the lookup, the creation and the save
			// all happen inside it, so two threads asking for the same name can't both create a
			// record.
			synchronized( threadLocker.getLockForDeviceVideoFiles( device ) ) {
				video = videoFileRepo.find(device, localName, false, fetchAssetFiles);

				if (video == null) {
					LOG.info("VidForFileName: Creating video: name=%s, deviceId=%s", localName, device == null ? "(no device)" : device.getLongId() );
					video = new VideoFile(device, localName, null, null, null, null);
					videoFileRepo.save( video );
				}
				else {
					// For an existing video, the file space is initialised, and the asset files
					// too when fetchAssetFiles is set, before the entity is returned.
					videoFileRepo.initialise( video.getFileSpace());

					if (fetchAssetFiles) {
						videoFileRepo.initialise( video.getFiles());
					}
				}

				videoFileRepo.saveChanges();
			}

			return video;
		}
	}


	/**
	 * Creates or updates a video from an imported device file. The approver is consulted before
	 * every persisting step, so a declined file is neither saved nor given locations or shares.
	 */
	@Override
	public VideoFile saveOrUpdateForImportedFile( Device device, String deviceFileName, PssUserOrGroup operator,
												  Date startTimestamp, Date endTimestamp, Boolean preRecording,
												  GeoLocation location, ImportFileApprover approver ) {

		boolean updated = false;
		VideoFile videoFile;

		synchronized ( threadLocker.getLockForDeviceVideoFiles( device ) ) {

			// Deriving the local name from the device file name lets repeat imports of the same
			// device file find the same record.
			String localName = DownloadFileName.fromDeviceFileName( deviceFileName );

			try (DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedContext()){
			    VideoFileRepository videoFileRepository = repositoryFactory.create(VideoFileRepository.class);

				videoFile = videoFileRepository.find( device, localName, true , false);

				LOG.info( "VidForImport: %s video: name=%s", videoFile == null ? "Creating" : "Updating", localName );

				if ( videoFile == null ) {
					// For a new import, the operator is both operator and owner, a null
					// preRecording counts as false, and the recording id is null with index 0.
					videoFile = new VideoFile( device, localName, deviceFileName, startTimestamp, endTimestamp, operator,
											   ( preRecording != null && preRecording ), null, 0, 0,
											   operator );

					// don't save if the approver does not want this video
					if ( approver.proceedWithFileImport( videoFile ) ) {
						videoFileRepository.save( videoFile );
					}
				}

				// existing video
				else {

					if ( approver.proceedWithFileImport( videoFile ) ) {
						// updated starts from whether updateTimes reported a change, and later
						// steps only ever set it to true. Only existing videos can raise it, so a
						// newly created video is saved without the update notification.
						updated = videoFile.updateTimes( null, startTimestamp, endTimestamp, false, null );

						// A non-null operator replaces both operator and owner and counts as an
						// update even when it matches the current values.
						if ( operator != null ) {
							videoFile.setOperator( operator );
							videoFile.setOwner( operator );
							updated = true;
						}

						// A null preRecording leaves the flag untouched; only a value that differs
						// from the stored one counts as a change.
						if ( preRecording != null ) {
							if ( preRecording.booleanValue() != videoFile.isPreRecording() ) {
								videoFile.setPreRecording( preRecording );
								updated = true;
							}
						}
					}
				}

				// don't remove existing locations if not provided
				if ( approver.proceedWithFileImport( videoFile ) && location != null ) {
					// The import location is tagged with the IMPORT source and merged through the
					// shared factory, so it is saved with the video.
					List<GeoFixEntry> entries = new ArrayList<>();
					entries.add( new GeoFixEntry( GeoLocationSource.IMPORT, videoFile, GeoFix.from( location ) ) );
					GeoFixEntryRepository geoFixEntryRepository = repositoryFactory.create(GeoFixEntryRepository.class);
					geoFixEntryRepository.mergeVideoFileEntries( videoFile, entries );
				}

				// if an owner was resolved then create appropriate shares
				if ( approver.proceedWithFileImport( videoFile ) && videoFile.getOwner() != null ) {
					// Reuses the automatic share creation with a null audit session.
					createAutomaticVideoSharesForNew( videoFile,  null );
				}

				videoFileRepository.initialise( videoFile );
				VideoFile vf = videoFile;

				// The notification is registered only when something on an existing video changed.
				if ( updated ){
					repositoryFactory.onSaveChanges( () -> updateNotifier.notifyOfUpdated( vf ) );
				}

				repositoryFactory.saveChanges();
			}
		}
		// Returned even when the approver declined a new file; in that case the object was never
		// saved.
		return videoFile;
	}

	/**
	 * Applies the metadata gathered after a device download to a locked copy of the video. It then
	 * runs the audit, quality check and share steps, and queues the post-save actions.
	 */
	@Override
	public VideoFile updateAfterDownload( VideoFile videoFile, AuditLocation downloadLocation, Date downloadCompleteTime,
										  byte burnFlags, boolean preRecording, Date recordingStartTime,
										  Date fileStartTime, boolean preferExistingVideoStartTime, Long durationTicks,
										  Boolean endOfRecording, int basestationIdentifier, int recorderIdentifier,
										  int fieldTripIdentifier, int recordingIdentifier, UUID recordingUuid,
										  Integer index, Integer prerecordSecs, DeviceOperatorMetadata operatorMetadata,
										  int input, int frameWidth, int frameHeight, VideoDar dar, int ticksPerFrame,
										  SimpleTransformMatrix transform, int videoCodec, int audioCodec,
										  LogAuditComponents logAuditComponents, Ternary hasFrameLoss,
										  Ternary hasAcceptableAudio, GeoLocation location, GeoLocationSource locationSource,
										  List<BookmarkInfo> bookmarkInfos, Long postBookmarkOffsetMillis,
										  long finalFileSize, long prerecordTransition, List<FileDigest> digests,
										  List<VideoFileTrustedTimestamp> trustedTimestamps, Map<CustomField, Variant> mediaProps,
										  String assetInfo, SignatureVerificationResultType signatureVerificationResult,
										  Runnable onCommitCallback, DockControllerController dockController,
										  boolean routineRecording) {
		
		VideoFile video;

		// serialise updates to this device's videos so concurrent downloads don't overwrite each other
		synchronized ( threadLocker.getLockForDeviceVideoFiles( videoFile.getDevice() ) ) {
			try( DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedOuterContext( true ) ) {

				VideoFileRepository videoFileRepo = repositoryFactory.create( VideoFileRepository.class );

				// getLocked re-reads the video. If it is missing, the caller's object is used
				// unchanged and every metadata step is skipped, but the audit, quality test, share
				// creation and save below still run on it.
				video = videoFileRepo.getLocked( videoFile );
				if ( video == null ) {
					LOG.warn( "VideoFile %s not found in updateVideoFileAfterDownload", videoFile.getId() );
					video = videoFile;
				}
				else {

					PssUserOrGroup operator = null;
					// The operator comes only from the downloaded metadata. Without metadata it
					// stays null unless a device override supplies one, and update then receives a
					// null operator.
					if ( operatorMetadata != null ) {
						operator = logic.importDeviceOperatorMetadata( operatorMetadata, new MetadataImportCache() );
					}

					// if device has an operator override, that becomes owner and thus supersedes the actual operator stored
					// on the device AND supersedes pre-existing owner!
					if ( video.getDevice() != null ) {
						// Owner precedence runs from the metadata operator, to the device operator
						// override (which sets both operator and owner), to the dock controller's
						// auto-change owner (owner only). For example, with metadata operator A,
						// override B and dock owner C, the operator ends up B and the owner C.
						PssUserOrGroup override = deviceLogic.getOperatorOverride( video.getDevice() );
						if ( override != null ) {
							operator = override;
							video.setOwner( override );
						}
					}

					// the dock controller's change owner config takes precedence over the above logic
					if ( dockController != null && dockController.getAutoChangeOwner() != null ) {
						video.setOwner(dockController.getAutoChangeOwner());
					}
					
					// if no recording uuid was supplied, derive one from the recording identifiers
					if ( recordingUuid == null ) {
						// A UUID derived from the four identifiers is used only when the caller
						// supplied none.
						recordingUuid = VideoFile.createRecordingUuidFromIds( basestationIdentifier, recorderIdentifier,
								fieldTripIdentifier, recordingIdentifier );
					}

					Date startTimeStamp = null;
					Date endTimeStamp = null;
					// For example, with a stored start of 09:00, a file start of 09:05 and
					// preferExistingVideoStartTime set, 09:00 is kept; without the flag, 09:05 is
					// used. If neither time exists, the current time is used and a warning is
					// logged, so startTimeStamp is never null below.
					if (fileStartTime != null && (!preferExistingVideoStartTime || video.getStartTimeStamp() == null)) {
						startTimeStamp = fileStartTime;
					} else if (video.getStartTimeStamp() != null) {
						startTimeStamp = video.getStartTimeStamp();
				    } else {
						startTimeStamp = new Date();
						LOG.warn("No timestamp for video %s, using %s", video.getUrn(), startTimeStamp);
                    }

					Date recordingStartTimeForUpdate = null;

					// Recording start follows the same preference rule; when it doesn't apply,
					// null is passed to updateTimes.
					if ( recordingStartTime != null && (!preferExistingVideoStartTime || video.getRecordingStartTimeStamp() == null ) ){
						recordingStartTimeForUpdate = recordingStartTime;
					}

					// duration is in 90 kHz ticks
					if ( durationTicks != null ) {
						// For example, 2,700,000 ticks divided by 90 gives 30,000 ms, so the end
						// is 30 seconds after the start. Integer division drops any remainder
						// below one millisecond. A null duration leaves the end null.
						endTimeStamp = new Date( startTimeStamp.getTime() + durationTicks / 90 );
					}

					String bookmarkConfig = null;

					// The bookmark config is rebuilt only when either kind of bookmark was
					// supplied; otherwise null is passed to update.
					if ( bookmarkInfos != null || postBookmarkOffsetMillis != null ) {
						ArrayList<VideoBookmarkConfig> bookmarks = new ArrayList<>();

						if ( bookmarkInfos != null ) {
							// Explicit bookmarks keep post as null. The post-bookmark offset is
							// wrapped as a single non-photo BookmarkInfo with post set to true and
							// is appended after them.
							addBookmarks( bookmarks, bookmarkInfos, null );
						}

						if ( postBookmarkOffsetMillis != null ) {
							addBookmarks( bookmarks, CollectionUtil.singletonListOrEmpty( new BookmarkInfo( postBookmarkOffsetMillis, null, null, false ) ), true );
						}

						bookmarkConfig = VideoBookmarkConfig.toJson( bookmarks );
					}

					LOG.info("VidAfterDownload: Updating video: name=%s, duration=%s", video.getName(), durationTicks );
					video.updateTimes( recordingStartTimeForUpdate, startTimeStamp, endTimeStamp, true, durationTicks );
					// The owner argument is the operator only when no step above set an owner;
					// otherwise null is passed.
					video.update( operator, downloadLocation, endOfRecording, burnFlags, preRecording,
								  recordingUuid, index, downloadCompleteTime, input, frameWidth, frameHeight, dar,
								  ticksPerFrame, transform, videoCodec, audioCodec, hasFrameLoss, hasAcceptableAudio,
								  // if the video did not have an owner populated above then we will set from operator
								  video.getOwner() == null ? operator : null,
								  bookmarkConfig, prerecordSecs, prerecordTransition, routineRecording );
					// Marks the content as okay and local; saveForExternalAgent checks
					// isContentOkay before it notifies about a bookmark upgrade.
					video.setContentOkay( true );
					video.setContentLocal( true );
					// add to existing properties rather than replacing them
					if ( mediaProps != null ) {
						video.getProperties().putAll( mediaProps );
					}

					// If an embedded location was found in the file or specified by the agent, update if needed
					if ( location != null ) {
						ArrayList<GeoFixEntry> newEntries = new ArrayList<>();

						// The source defaults to EMBEDDED when the caller gave a location without
						// a source.
						locationSource = locationSource == null ? GeoLocationSource.EMBEDDED : locationSource;
						newEntries.add( new GeoFixEntry( locationSource, video, GeoFix.from( location ) ) );

						GeoFixEntryRepository geoFixEntryRepo = repositoryFactory.create(GeoFixEntryRepository.class);
						geoFixEntryRepo.mergeVideoFileEntries( video, newEntries );
                    }

					if ( digests != null ) {
						// Digests and trusted timestamps are added one at a time to whatever the
						// video already holds.
						digests.forEach( video::addDigest );
					}

					if ( trustedTimestamps != null ) {
						trustedTimestamps.forEach( video::addTrustedTimestamps );
					}

					if ( signatureVerificationResult != null ) {
						video.setSignatureVerifyResult( signatureVerificationResult );
					}
					
					if ( assetInfo != null ) {
						video.setAssetInfo( assetInfo );	
					}
					
					VideoFile vf = video;
					// The file-space size is updated in the shared factory's context, so the
					// change is saved with the video.
					repositoryFactory.execute( context -> reservationLogicHelper.doUpdateFileSpaceObjectSize( context, vf, finalFileSize ) );

					recordingExportLogic.updateVideoFile( video );
					videoFileRepo.initialise( video );

					// Registered only when the video was found. After the save, the caller's
					// callback runs first, then replication and vault notification, the update and
					// download notifications with the final owner, automatic incident creation,
					// and auto-export job submission. A grid notification follows only on a grid
					// worker.
					repositoryFactory.onSaveChanges( () -> {

						if ( onCommitCallback != null ){
							onCommitCallback.run();
						}

						replicationLogic.recordNotifyableChangeAndNotifyVault();
						updateNotifier.notifyOfUpdated( vf );
						updateNotifier.notifyOfDownloaded( vf, vf.getOwner(), false );
						incidentLogic.autoCreateIncidentFromVideoFile( vf );
						exportJobBuilder.buildAndSubmit( vf );

						// if this node is a grid worker, notify the grid of the new video file
						if ( gridLogic.isWorker() ) {
							gridLogic.notifyNewVideoFile( vf );
						}
					});
				}
				// The caller's audit entry is written on both paths, with the video attached as
				// the affected video.
				auditLogic.logAudit( logAuditComponents.builder().withAffectedVideo( video ), logAuditComponents.auditTemplateType(),
									 logAuditComponents.args() );

				// A failed quality test adds a separate audit entry under the system session, with
				// the device attached.
				if ( QualityReport.videoFailsTest( video ) ) {
					auditLogic.logAudit( AuditEntryBuilder.createWithSystemSession().withAffectedVideo( video )
																	.withSafeAffectedDevice( video.getDevice() ),
														 AuditTemplateType.VIDEO_FAILS_QUALITY_TEST,
														 QualityReport.getVideoAuditText( video ) );
				}

				// if an owner was resolved then create appropriate shares
			if ( video.getOwner() != null )
			{
				// Runs on both paths whenever an owner is present; existing shares are left as
				// they are because share creation uses putIfAbsent.
				createAutomaticVideoSharesForNew( video, null );
			}

			repositoryFactory.saveChanges();
		}
		catch ( Throwable t ) {
			// Any failure, including an Error, is logged with the video name and rethrown
			// unchanged, so the return below is not reached.
			LOG.error( t, "Failed to update video '%s' after download", videoFile.getName() );
			throw t;
		}
	}

		return video;
	}

	/**
	 * Replaces the video's location entries with a single fix set by the user, or clears them when
	 * location is null. The audit template depends on the kind of change.
	 */
	@Override
	public void updateLocation( VideoFile vf, GeoLocation location, AuditSession auditSession ) {
		synchronized( threadLocker.getLockForDeviceVideoFiles( vf.getDevice() ) ) {

			try (DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedContext()) {
				
				VideoFileRepository videoFileRepository = repositoryFactory.create(VideoFileRepository.class);
				// Reloaded by id, so the changes apply to the entity held by this factory's
				// context rather than to the caller's object.
				VideoFile videoFile = videoFileRepository.get(vf.getId());

				List<GeoFixEntry> newEntries = new ArrayList<>();
				if (location != null) {
					newEntries.add(new GeoFixEntry(GeoLocationSource.USER, videoFile, GeoFix.from(location)));
				}

				// if something has changed then replace existing location entry/entries with the new ones
				GeoFixEntryRepository geoFixEntryRepository = repositoryFactory.create(GeoFixEntryRepository.class);
				List<GeoFixEntry> oldEntries = geoFixEntryRepository.find(videoFile, null);
				// The first old entry serves as the previous value in the audit entries.
				GeoFixEntry oldLocation = oldEntries.isEmpty() ? null : oldEntries.get(0);
				if (!GeoFixEntry.listMatches(oldEntries, newEntries)) {

					// Template choice: no old entries gives SET_LOCATION. An empty new list gives
					// CLEAR_TRACK when there were several old entries, otherwise CLEAR. Several
					// old entries replaced by one gives WAS_TRACK. Anything else gives
					// EDIT_LOCATION. For example, five old track points replaced by one user fix
					// logs WAS_TRACK with the new location and the first old point.
					if (oldEntries.isEmpty()) {
						auditLogger.log(new AuditEntryBuilder()
								.withAuditSession( auditSession )
								.withAffectedVideo(videoFile),
								AuditTemplateType.FOOTAGE_SET_LOCATION, location);
					} else if (newEntries.isEmpty()) {
						if (oldEntries.size() > 1) {
							auditLogger.log(new AuditEntryBuilder()
											.withAuditSession(auditSession)
											.withAffectedVideo(videoFile),
									AuditTemplateType.FOOTAGE_EDIT_LOCATION_CLEAR_TRACK, oldLocation);
						} else {
							auditLogger.log(new AuditEntryBuilder()
											.withAuditSession(auditSession)
											.withAffectedVideo(videoFile),
									AuditTemplateType.FOOTAGE_EDIT_LOCATION_CLEAR, oldLocation);
						}
					} else if (oldEntries.size() > 1) {
						auditLogger.log(new AuditEntryBuilder()
										.withAuditSession(auditSession)
										.withAffectedVideo(videoFile),
								AuditTemplateType.FOOTAGE_EDIT_LOCATION_WAS_TRACK, location, oldLocation);
					} else {
						auditLogger.log(new AuditEntryBuilder()
										.withAuditSession(auditSession)
										.withAffectedVideo(videoFile),
								AuditTemplateType.FOOTAGE_EDIT_LOCATION, location, oldLocation);
					}

					// The merge happens only when the lists differ; the update notification below
					// is registered either way.
					geoFixEntryRepository.mergeVideoFileEntries(videoFile, newEntries);
				}
				videoFileRepository.initialise(videoFile);

				repositoryFactory.onSaveChanges(() -> updateNotifier.notifyOfUpdated(videoFile));

				repositoryFactory.saveChanges();
			}
		}
	}

	/**
	 * Edits the device, operator, start time and custom fields of a video. Each part that changes
	 * is audited and marks the video for replication.
	 */
	@Override
	public void updateProperties(VideoFile videoFile, Device device, PssUserOrGroup operator, Date startTimestamp,
								 Map<CustomField, Variant> customFields, AuditSession auditSession) {

		Device oldDevice = videoFile.getDevice();
		List<Device> devices = new ArrayList<>();
		// The old device is always locked, and the new device too when it differs, so both device
		// locks are held while a video moves between them.
		devices.add( oldDevice );

		if ( device != null && !device.equals( oldDevice ) ){
			devices.add( device );
		}
		
		threadLocker.withDeviceVideoFileLocks( devices, () -> {

			boolean replicateChanges = false;

			try( VideoFileRepository videoFileRepo = entityRepositoryFactory.create( VideoFileRepository.class ) ) {

				VideoFile entity = videoFileRepo.get( videoFile.getId() );

				// if the device changed, move this video to the new device
				if ( device != null && !device.equals( oldDevice ) ) {

					// first crystalise the current folder name so it can still be found after the device changes
					entity.crystaliseFolder();
					
					entity.setDevice( device );
					// The audit arguments are the new device followed by the old device.
					auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.FOOTAGE_EDIT_DEVICE, device, oldDevice );
					replicateChanges = true;
				}
				if ( operator != null && !ObjectUtil.areEqual( entity.getOperator(), operator ) ) {
					// The audit is written before setOperator so that entity.getOperator() still
					// returns the old operator.
					auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.FOOTAGE_EDIT_OPERATOR, operator, entity.getOperator() );
					entity.setOperator( operator );
					replicateChanges = true;
				}
				if ( startTimestamp != null && !DateUtil.areEqual( entity.getStartTimeStamp(), startTimestamp ) ) {
					// The audit is logged before the timestamps change so that it records the old
					// start time.
					auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.FOOTAGE_EDIT_TIMESTAMPS, startTimestamp, entity.getStartTimeStamp() );

					// shift end timestamp and recording start by the same offset
					long delta = entity.getStartTimeStamp() == null ? 0 : startTimestamp.getTime() - entity.getStartTimeStamp().getTime();
					if ( entity.getEndTimeStamp() != null ) {
						entity.setEndTimeStamp( new Date( entity.getEndTimeStamp().getTime() + delta ) );
					}
					entity.setStartTimeStamp( startTimestamp );
					if ( entity.getRecordingStartTimeStamp() != null ) {
						entity.setRecordingStartTimeStamp( new Date( entity.getRecordingStartTimeStamp().getTime() + delta ) );
					}

					replicateChanges = true;
				}
				// The maps are compared as a whole; if they differ, the stored map is replaced by
				// the given one after the differences are logged.
				if ( customFields != null && !customFields.equals( entity.getProperties() ) ) {

					IncidentChanges changes = new IncidentChanges();

					for ( Entry<CustomField, Variant> entry : customFields.entrySet() ) {

						// The first loop records fields that were added or changed, using each
						// field's own areEqual so that field-specific equality applies.
						Variant currentValue = entity.getProperties().get( entry.getKey() );
						if ( !entry.getKey().areEqual( entry.getValue(), currentValue ) ) {
							changes.add( IncidentChanges.formatCustomField( entry.getKey(), currentValue, entry.getValue() ) );
						}
					}

					for ( Entry<CustomField, Variant> entry : entity.getProperties().entrySet() ) {

						// The second loop records fields missing from the new map, unless their
						// old value already counts as empty.
						if ( !customFields.containsKey( entry.getKey() ) && !entry.getKey().areEqual( entry.getValue(), null ) ) {
							changes.add( IncidentChanges.formatCustomField( entry.getKey(), entry.getValue(), null ) );
						}
					}

					auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.FOOTAGE_EDIT_PROPERTIES, changes );
					entity.setProperties( customFields );
					videoFileRepo.onSaveChanges( () -> updateNotifier.notifyOfPropertiesUpdated( entity ) );

					replicateChanges = true;
				}

				if ( replicateChanges ) {
					// Replication is notified once per save, however many parts changed.
					videoFileRepo.onSaveChanges( replicationLogic::recordNotifyableChangeAndNotifyVault );
				}

				// Incident auto-creation and the update notification run on every call, even when
				// nothing changed.
				incidentLogic.autoCreateIncidentFromVideoFile( entity );

				videoFileRepo.initialise( entity );
				videoFileRepo.onSaveChanges( () -> updateNotifier.notifyOfUpdated( entity ) );
				videoFileRepo.saveChanges();
			}
		} );
	}

	/**
	 * Changes restriction, owner and shares of a video. Each effective change is audited, and one
	 * update notification plus one detailed security notification are sent after the save.
	 */
	@Override
	public void updateSecurity(VideoFile videoFile, Boolean restrict, PssUserOrGroup owner,
							   Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares,
							   AuditSession auditSession ) {
		synchronized (threadLocker.getLockForDeviceVideoFiles( videoFile.getDevice() ) ) {

			try( DataRepositoryFactoryWithSharedContext repositoryFactory = entityRepositoryFactory.toFactoryWithSharedContext();
			) {
				VideoFileRepository videoFileRepository = repositoryFactory.create(VideoFileRepository.class);
				AuditUserRepository auditUserRepository = repositoryFactory.create( AuditUserRepository.class );

				VideoFile entity = videoFileRepository.get(videoFile.getId());

				// A null restrict leaves the flag alone; only a value that differs from the stored
				// one is audited and set.
				if (restrict != null && restrict.booleanValue() != entity.isRestricted()) {
					if (restrict) {
						auditLogger.log(new AuditEntryBuilder()
								.withAuditSession(auditSession)
								.withAffectedVideo(entity),
								AuditTemplateType.FOOTAGE_RESTRICT);
					} else {
						auditLogger.log(new AuditEntryBuilder()
								.withAuditSession(auditSession)
								.withAffectedVideo(entity),
								AuditTemplateType.FOOTAGE_UNRESTRICT);
					}
					entity.setRestricted(restrict);
				}

				// alter owner?
				PssUserOrGroup previousOwner = entity.getOwner();
				if (owner != null && !owner.equals(previousOwner)) {

					auditLogger.log(new AuditEntryBuilder()
							.withAuditSession(auditSession)
							.withAffectedVideo(entity)
							.withAffectedUserOrGroup( auditUserRepository.findOrCreate(owner, null)),
							AuditTemplateType.FOOTAGE_CHANGE_OWNER, owner);
					entity.setOwner(owner);
					entity.setLastOwnerChangeTime( DateUtil.getNow() );
				}

				// add shares, auditing only those that didn't already exist
				if ( addShares != null ) {
					for ( PssUserOrGroup newUser : addShares ) {
						// put replaces the ShareDetails of an existing share with a fresh
						// timestamp, but only shares that are new get an audit entry.
						if ( entity.getShares().put( newUser, new ShareDetails( DateUtil.getNow() ) ) == null ) {

							auditLogger.log(new AuditEntryBuilder()
									.withAuditSession(auditSession)
									.withAffectedVideo(entity)
									.withAffectedUserOrGroup( auditUserRepository.findOrCreate(newUser, null)),
									AuditTemplateType.FOOTAGE_ADD_SHARE, newUser);
						}
					}
				}

				// remove shares, auditing only those that existed
				if ( removeShares != null ) {
					for ( PssUserOrGroup oldUser : removeShares ) {
						// Only shares that actually existed are audited as removed.
						if ( entity.getShares().remove( oldUser ) != null ) {

							auditLogger.log(new AuditEntryBuilder()
									.withAuditSession(auditSession)
									.withAffectedVideo(entity)
									.withAffectedUserOrGroup( auditUserRepository.findOrCreate(oldUser, null)),
									AuditTemplateType.FOOTAGE_REMOVE_SHARE, oldUser);
						}
					}
				}

				videoFileRepository.initialise(entity);

				repositoryFactory.onSaveChanges(() -> {

					updateNotifier.notifyOfUpdated(entity);
					// The requested add and remove collections are passed as given, including
					// entries that changed nothing.
					updateNotifier.notifyOfUpdated(entity, owner, previousOwner, addShares, removeShares, false);
				});

				repositoryFactory.saveChanges();
			}
		}
	}

	/**
	 * Applies a transform either to the video itself or to its last preparation's annotation
	 * config, auditing when something is applied.
	 */
	@Override
	public void updateTransform(VideoFile videoFile, boolean editOriginal, SimpleTransformMatrix transform, AuditSession auditSession ) {
		synchronized( threadLocker.getLockForDeviceVideoFiles( videoFile.getDevice() ) ) {

			try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createOuter( VideoFileRepository.class, true )) {

				VideoFile entity = videoFileRepo.get( videoFile.getId() );
				// A null transform or the IDENT instance means nothing is applied; the entity is
				// still initialised, notified and saved.
				if ( transform != null && transform != SimpleTransformMatrix.IDENT ) {

					// will either apply to the original video file or the last prepared file
					if ( editOriginal ) {
						// The new transform is composed with the current one. The audit and store
						// happen only when the result is a different object from the current
						// transform.
						transform = SimpleTransformMatrix.mult( transform, entity.getTransform() );
						if ( transform != entity.getTransform() ) {
							auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.VIDEO_UPDATE_TRANSFORM );
							entity.setTransform( transform );
						}
					}
					else {

						// Otherwise, the transform goes to the last preparation's annotation
						// config and the list is serialised back. With no preparations, nothing
						// changes and no audit is written.
						List<PreparationConfig> preparations = PreparationConfig.fromJson( entity.getPreparationConfig() );
						if ( preparations != null && !preparations.isEmpty() ) {

							// apply to the last preparation
							AnnotationConfig config = preparations.get( preparations.size() - 1 ).getAnnotationConfig();
							auditLogger.log( new AuditEntryBuilder().withAuditSession( auditSession ).withAffectedVideo( entity ), AuditTemplateType.VIDEO_UPDATE_TRANSFORM );

							config.applyTransform( transform );
							entity.setPreparationConfig( PreparationConfig.toJson( preparations ) );
						}
					}
				}

				videoFileRepo.initialise( entity );
				videoFileRepo.onSaveChanges( () -> updateNotifier.notifyOfUpdated( entity ) );
				videoFileRepo.saveChanges();
			}
		}
	}

	/**
	 * Converts each BookmarkInfo into a VideoBookmarkConfig carrying offset, source, name and the
	 * given post flag, and appends it to currentBookmarks. A null list adds nothing.
	 */
	private void addBookmarks( ArrayList<VideoBookmarkConfig> currentBookmarks, List<BookmarkInfo> bookmarks, Boolean post ) {
		if ( bookmarks != null ) {
			for ( BookmarkInfo bookmark : bookmarks ) {
				VideoBookmarkConfig bookmarkConfig = new VideoBookmarkConfig();
				bookmarkConfig.offsetMs = bookmark.getOffsetMs();
				bookmarkConfig.source = bookmark.getSource();
				bookmarkConfig.name = bookmark.getName();
				// post is null for explicit bookmarks and true for the post-recording bookmark;
				// photo is set only when true and otherwise left at its default.
				bookmarkConfig.post = post;

				if ( bookmark.isPhoto() ) {
					bookmarkConfig.photo = true;
				}

				currentBookmarks.add( bookmarkConfig );
			}
		}
	}
}
