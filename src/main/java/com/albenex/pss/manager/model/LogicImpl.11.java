package com.albenex.pss.manager.model;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.MultipleConnectionsException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.MovingObjectAllocatedInOwnFilespaceException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.IncidentVideoClipMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.WeakHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.hibernate.Hibernate;

public class LogicImpl implements Logic {
	private static final Log LOG = Log.makeLog(); 

	private Logic proxy;
	private PssDatabase db;
	private ReservationLogicHelper reservationHelper;
	private AppMonitor appMonitor;
	private PssServerListenerSet listeners = new PssServerListenerSet(this);
	private VdsClient vdsClient;
	private VdsIncidentLogic vdsIncidentLogic;
	private DeviceLogic deviceLogic;
	private AuditLogic auditLogic;
	private CustomFieldsLogic customFieldsLogic;
	private RoleLogic roleLogic;
	private SettingsLogic settingsLogic;
	private CalipsaRedactionLogic calipsaRedactionLogic;

	private Set<PssServerSessionImpl> clientSessions = new WeakHashSet<PssServerSessionImpl>();

	/**
	 * Forces every lazy association a listener reads to load while the Hibernate session is still
	 * open; reading them after the session closes would fail. The basestation is only reached
	 * through the download location, so it is loaded only when that location is non-null.
	 */
	public static void prepVideoFilesForListener(PssHibernateThreadContext ctxt, Collection<VideoFile> videoFiles) {
		for (VideoFile vf : videoFiles) {
			Hibernate.initialize(vf.getShares());
			Hibernate.initialize(vf.getDevice());
			Hibernate.initialize(vf.getOperator());
			Hibernate.initialize(vf.getOwner());
			Hibernate.initialize(vf.getDownloadLocation());
			Hibernate.initialize(vf.getProperties());
			if (vf.getDownloadLocation() != null) {
				Hibernate.initialize(vf.getDownloadLocation().getBasestation());
			}
		}
		ctxt.db.videoFiles.updateIncidentCounts(videoFiles);
	}

	/**
	 * Deletes the redaction projects of every old child whose id is absent from
	 * updatedIncidentChildIds. It must run before those children are deleted, while their ids
	 * still resolve to projects. Children that are kept keep their projects.
	 */
	private void removeRedactionProjectsForChildrenPriorToDeletion(AuditSession auditSession, List<Incident> oldChildren,
																   Set<Long> updatedIncidentChildIds) {
		oldChildren.stream()
				   .filter(oldChild -> !updatedIncidentChildIds.contains(oldChild.getId()))
				   .map(removed -> calipsaRedactionLogic().getProjectsForIncident(removed.getId()))
				   .flatMap(Collection::stream)
				   .forEach(project -> calipsaRedactionLogic().deleteProject(project, false, auditSession, false));
	}

	/**
	 * Only the first mapping whose original equals a clip is copied, so duplicate mappings for one
	 * clip give a single copy. Clips with no mapping get nothing.
	 */
	private void duplicateRedactionsForClipsIfRequired(List<CalipsaRedactionLogic.ClipToRenderMapping> clipAssociations, Incident incident) {
		if (clipAssociations.isEmpty()) {
			return;
		}

		for (IncidentVideoClip clip : incident.getClips()) {
			clipAssociations.stream()
							.filter(mapping -> Objects.equals(mapping.original(), clip))
							.findFirst()
							.ifPresent(project -> calipsaRedactionLogic().copyForNewClip(incident, project));
		}
	}

	@Override
	public Incident getIncident(long id) {
		Incident incident = db.incidents.getWithJoins(id);
		// Commits straight after the read so the lookup leaves no transaction open.
		HibernateContext.commit();
		return incident;
	}

	@Override
	public void processAllIncidentMetadata(long startVersionNumber, final MetadataBuilder metadataBuilder, final QueryResultProcessor<IncidentMetadata> processor) {
		db.incidents.processAll(startVersionNumber, new QueryResultProcessor<Incident>() {
			@Override
			public void process(Incident incident) {
				// Incidents stored without a signature get one here and are saved, so later runs
				// see it. Everything is committed once, after all incidents have been processed.
				if (StringUtil.isEmpty(incident.getSignature())) {
					setIncidentSignature(incident);
					db.incidents.updateImported(incident);
				}
				IncidentMetadata metadata = new IncidentMetadata(incident, metadataBuilder);
				processor.process(metadata);
			}
		});

		HibernateContext.commit();
	}

	@Override
	public void importIncidentMetadata(List<IncidentMetadata> incidentMetadata, MetadataImportCache importCache, Settings.AutoFetchFootageMode autoFetchFootageMode, VdsSiteAccount vdsSiteAccount) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			for (IncidentMetadata metadata : incidentMetadata) {
				Basestation basestation = importBasestationMetadata(metadata.getBasestation(), importCache);
				// Entries whose basestation cannot be imported, or that have no signature, are
				// skipped, because the incident is looked up by basestation and signature.
				if (basestation == null || metadata.getSignature() == null) {
					continue;
				}
				Set<PssUserOrGroup> shareUsers = new HashSet<>();

				Incident incident = ctxt.db.incidents.findBySignature(basestation, metadata.getSignature());
				metadata.normalize();

				List<IncidentVideoClip> clips = new ArrayList<IncidentVideoClip>();
				for (IncidentVideoClipMetadata clipMetadata : metadata.getClips()) {
					// Throwing here leaves the loop before ctxt.commit(), so no entry of the batch
					// is committed by this call.
					if (clipMetadata.getVideosUrns() == null) {
						throw new IllegalStateException("sites must provide video urns in clip metadata");
					}
					Device device = deviceLogic.doImportDeviceMetadata(clipMetadata.getDevice(), importCache);
					IncidentVideoClip clip = new IncidentVideoClip(device, clipMetadata);
					setClipVideoFiles(clip, clipMetadata.getVideosUrns());
					clips.add(clip);
				}

				// If incident doesn't exist yet, import metadata. If it does, only update it while the site
				// controls it.

				PssUserOrGroup owner = importDeviceOperatorMetadata(metadata.getOwner(), importCache);

				boolean newIncident = (incident == null);
				// The control state is captured before centreReplicationUpdate, which may change
				// it. The update check below uses the state the incident had before this import.
				// LOCAL is only a default for new incidents, which pass that check anyway.
				IncidentControlState previousControlState = IncidentControlState.LOCAL;
				if (newIncident) {
					// A missing owner falls back to the unknown user only for new incidents. An
					// existing incident keeps its owner when the metadata has none.
					if (owner == null) {
						owner = findOrCreateUnknownUser();
						if (owner == null) {
							LOG.error("Failed to import incident; no owner and could not find admin user");
							// Skips only this incident; the rest of the batch is still imported.
							continue;
						}
					}
					incident = new Incident(metadata.getSignature(), owner, metadata.getLocation());
					incident.setBasestation(basestation);
				} else {
					previousControlState = incident.getControlState();
				}
				boolean stateChanged = vdsIncidentLogic().centreReplicationUpdate(incident, newIncident,
																				  metadata.getSiteControlState(), vdsSiteAccount);

				// Site-supplied fields overwrite an existing incident only while the site
				// controlled it before this import.
				if (newIncident || previousControlState == IncidentControlState.SITE) {
					if (owner != null) {
						incident.setOwner(owner);
					}

					Map<CustomField, Variant> properties = new HashMap<>();
					Map<CustomFieldMetadata, Variant> customFieldMetadataMap = metadata.getCustomFieldsMap();
					for (Map.Entry<CustomFieldMetadata, Variant> entry : customFieldMetadataMap.entrySet()) {
						CustomField customField = customFieldsLogic().importCustomFieldMetadata(entry.getKey(), importCache, CustomFieldFamily.INCIDENT_ALL);
						properties.put(customField, entry.getValue());
					}

					IncidentChanges changes = incident.update(metadata, clips, properties, null);

					// Stays null when the metadata carries no share list; updateSharing receives
					// that null.
					Map<PssUserOrGroup, ShareDetails> shareUsersDetails = null;
					if (metadata.getShares() != null) {
						// Share names that match no user are dropped. If two names resolve to the
						// same user, Collectors.toMap throws IllegalStateException on the
						// duplicate key.
						shareUsersDetails = metadata.getShares().stream().map(x -> ctxt.db.pssUsersAndGroups.findByName(x, true)).filter(Objects::nonNull).collect(Collectors.toMap(Function.identity(), u -> new ShareDetails(DateUtil.getNow())));
						shareUsers.addAll(shareUsersDetails.keySet());
					}
					changes = incident.updateSharing(changes, shareUsersDetails, metadata.isRestricted());

					// A change of control state marks the changes committed even when no field
					// changed.
					if (stateChanged) {
						changes.setCommitted();
					}

					// Initiate an automatic fetch of incident clips if enabled by settings.
					// NB: only clips that are new or updated at the remote site are fetched.
					Collection<IncidentVideoClip> modifiedClips = changes.getAddedAndUpdatedClips();
					// A failed fetch is logged for that file only and does not stop the import.
					if (modifiedClips.size() > 0 && autoFetchFootageMode.fetchIncidentFootage(incident)) {
						for (IncidentVideoClip clip : modifiedClips) {
							for (VideoFile file : clip.getVideoFiles()) {
								if (!file.isLocal()) {
									try {
										findOrCreateVdsFootageExport(AuditSession.SYSTEM, file, false, incident);
									} catch (Exception e) {
										LOG.error("Cannot auto-fetch remote incident video %s: %s", file.getUrn(), e.getMessage());
									}
								}
							}
						}
					}

					// Save changes.
					if (newIncident) {
						ctxt.db.incidents.addImported(incident);
					} else if (changes.isUpdated()) {
						ctxt.db.incidents.updateImported(incident);
					}
				}

				// Determine whether incident should be transferred to remote site.

				vdsIncidentLogic().checkIncidentTransferalState(incident);

				// The effectively final copy is needed for the lambda. The notification fires only
				// after a successful commit. shareUsers is empty unless sharing was imported.
				Incident finalIncident = incident;
				ctxt.onCommit(() -> {
					listeners.fireUpdateIncidentNotificationCount(finalIncident, null, null, shareUsers, null, false);
				});
			}

			ctxt.commit();
		}
	}

	/**
	 * Does nothing unless this server is a central manager. Fetch failures are logged per file.
	 */
	private void autoInitiateLocalIncidentVideoFileUpload(Incident incident) {
		if (!settingsLogic.getSettings().isCentralManager()) {
			return;
		}

		for (VideoFile videoFile : incident.getAllVideoFiles(false)) {
			if (!videoFile.isLocal()) {
				try {
					findOrCreateVdsFootageExport(AuditSession.SYSTEM, videoFile, false, incident);
				}
				catch (Exception e) {
					LOG.error("Cannot auto-fetch local incident video %s: %s", videoFile.getUrn(), e.getMessage());
				}
			}
		}
	}

	@Override
	public ExportJob reserveSpaceForExportJob(ExportJob job, long maxBytesUsedEstimate) throws FilesystemFull, FileStoreUnavailableException {
		// The frozen check runs before a context is opened, so a frozen store opens no
		// transaction.
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update job to be a persistent instance
			job = ctxt.db.exportJobs.get(job);
			reservationHelper.doReserveSpace(ctxt, job, maxBytesUsedEstimate, true, null);
			ctxt.commit();
			return job;
		}
	}

	@Override
	public void finalizeExportJobSpace(ExportJob job, long spaceConsumed) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update job to be a persistent instance
			job = ctxt.db.exportJobs.get(job);
			LOG.info("Export %s Final export is %s (estimate was %s)", job.getSignature(), spaceConsumed, job.getSize());
			// A zero-byte result releases the whole reservation; any other size replaces the
			// estimate with the actual size.
			if (spaceConsumed == 0) {
				reservationHelper.doUnreserveSpace(ctxt, job, false);

			} else {
				reservationHelper.doUpdateFileSpaceObjectSize(ctxt, job, spaceConsumed);
			}
			ctxt.commit();
		}
	}

	@Override
	public AttachedFile reserveSpaceForAttachment(AttachedFile attachment, long attachmentSize) throws FilesystemFull, FileStoreUnavailableException {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update attachment to be a persistent instance
			attachment = ctxt.db.attachedFiles.get(attachment);
			reservationHelper.doReserveSpace(ctxt, attachment, attachmentSize, true, null);
			ctxt.commit();
			return attachment;
		}
	}

	@Override
	public MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject evacuated, long size,
		FileSpace srcFileSpace, FileSpace destFileSpace) throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update evacuated to be a persistent instance
			if (!evacuated.isTransient()) {
				evacuated = ctxt.db.movingFileSpaceObjects.get(evacuated);
			}
			reservationHelper.doReserveSpace(ctxt, evacuated, size, true, destFileSpace); // NB: can throw FilesystemFull or FileStoreUnavailableException
			
			// This check runs after the reservation and uses the file space the object holds at
			// that point. Throwing here skips the save and the commit.
			if((srcFileSpace != null) && (ObjectUtil.areEqual(srcFileSpace.getId(), evacuated.getFileSpace().getId()))) {
				throw new MovingObjectAllocatedInOwnFilespaceException();
			}

			if (evacuated.isTransient()) {
				ctxt.db.movingFileSpaceObjects.save(evacuated);
			}
			ctxt.commit();
			return evacuated;
		}
	}

	@Override
	public void unreserveSpaceForAttachment(AttachedFile attachment) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update attachment to be a persistent instance
			attachment = ctxt.db.attachedFiles.get(attachment);
			reservationHelper.doUnreserveSpace(ctxt, attachment, false);
			ctxt.commit();
		}
	}

	@Override
	public void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject fsObj) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			fsObj = ctxt.db.movingFileSpaceObjects.get(fsObj);
			// Loads the file space before the space is released. The row is deleted only after its
			// reservation is released.
			Hibernate.initialize(fsObj.getFileSpace());
			reservationHelper.doUnreserveSpace(ctxt, fsObj, false);
			ctxt.db.movingFileSpaceObjects.delete(fsObj);
			ctxt.commit();
		}
	}

	@Override
	public void attachmentUploaded(AttachedFile attachment) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			attachment = ctxt.db.attachedFiles.get(attachment);
			attachment.setUploaded(true);
			ctxt.commit();
		}
	}

	@Override
	public boolean isSpaceAvailableForAttachment(AttachedFile attachment, long size) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.fileSpaces.isSpaceAvailable(attachment.getFileSpaceCategory(), size);
		}
	}

	@Override
	public long getUsedOrReservedBytes(FileSpace fileSpace) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.fileSpaces.getAllocatedBytes(fileSpace);
		}
	}

	/**
	 * Authenticates the client and returns a new PssServerSession for it. Fails if another valid session exists.
	 */
	@Override
	public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo clientConnectInfo) throws PssLoginException {
		// Generate an appropriate auditSession for this machine.
		DomainUser clientOsUser = findOrCreateDomainUser(clientConnectInfo.getClientOsUser());
		AuditSession auditSession = new AuditSession(db.auditUsers.findOrCreate(null, clientOsUser), clientConnectInfo.getClientMachineName());

		// Log login attempt and authenticate.
		auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_INITIATED, clientConnectInfo.getClientOsName(), clientOsUser);

		AuditUser auditEntryUser;
		DomainUser domainOsUser = null;

		// If Windows authentication is enabled and credentials are not provided,
		// assume they are using windows authentication.
		RealmSettings.RealmAuthType preferredAuthType;
		// Windows authentication is chosen only when a Windows realm exists and no username was
		// given. Any supplied username goes to the video manager login.
		if (getVdsAuthenticationManagerLogic().hasAuthRealm(RealmSettings.RealmAuthType.WINDOWS_AUTH, false) && StringUtil.isEmpty(credentials.getUsername())) {
			preferredAuthType = RealmSettings.RealmAuthType.WINDOWS_AUTH;
		} else {
			preferredAuthType = RealmSettings.RealmAuthType.VIDEO_MANAGER;
		}

		AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, null, false, true);
		if (preferredAuthType == RealmSettings.RealmAuthType.VIDEO_MANAGER) {
			PssUserOrGroup user = doLoginPssUser(authCreds, clientConnectInfo.getClientMachineName(), PssPermission.LOGIN_SWING_UI, null, false, null).getPssUser();
			auditEntryUser = db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, true);

		} else {
			List<RealmSettings> realms = getVdsAuthenticationManagerLogic().getRealmSettings(RealmSettings.RealmAuthType.WINDOWS_AUTH, false);
			// Prefers a realm that uses local auth, otherwise the first Windows realm.
			RealmSettings localAuth = realms.stream().filter(r -> r.useLocalAuth).findFirst().orElse(null);
			AuthProcessResponseDto ssoCredentials = new AuthProcessResponseDto();
			ssoCredentials.fqn = clientOsUser.asWindowsIdentity();
			auditEntryUser = loginSingleSignonUser(ssoCredentials, clientConnectInfo.getClientMachineName(), PssPermission.LOGIN_SWING_UI,
				false, false, (localAuth != null) ? localAuth : realms.get(0), null, null, false, null, false, null).getAuditUser();
		}

		// Commit any transactions.
		HibernateContext.commit();

		// Start new session and store it for reuse.
		// NB: only one valid session may exist at a time.
		PssServerSession serverSessionProxy;
		// Every iteration and change of clientSessions happens inside this lock, so the validity
		// check and the add are atomic and two logins cannot both pass the single-session check.
		synchronized (clientSessions) {
			for (PssServerSessionImpl session : clientSessions) {
				if (session.checkIfStillValid()) {
					StringBuilder msg = new StringBuilder("User ").append(session.getFullUsername()).append(" is logged in on the server.\n");
					msg.append("Connection will time out in ").append((session.getLeftTimeUntilTimeout() + 1)).append(" mins.");
					throw new MultipleConnectionsException(session);
				}
			}

			LOG.info("Creating PssServerSession for user '%s'", credentials);
			// The setting is in minutes; for example, 30 becomes 1000 × 60 × 30 = 1,800,000 ms.
			// The first factor is a long, so the product is computed in long.
			Long sessionTimeout = 1000L * 60 * settingsLogic.getSettings().getSessionTimeout(); // setting is in minutes
			PssServerSessionImpl session = PssServerSessionImpl.createPssServerSession(proxy, appMonitor, vdsClient, auditEntryUser, domainOsUser, clientConnectInfo, sessionTimeout);
			clientSessions.add(session);
			HibernateContext.commit();
			serverSessionProxy = session.getProxy();
		}
		return serverSessionProxy;
	}

	@Override
	public boolean validateServerSessionAuthenticationToken(String authenticationToken) {
		synchronized (clientSessions) {
			for (PssServerSessionImpl session : clientSessions) {
				// The first session whose token matches decides the result. An unknown token
				// returns false.
				if (session.getAuthenticationToken().equals(authenticationToken)) {
					return session.checkIfStillValid();
				}
			}
			return false;
		}
	}

	@Override
	public boolean havePermission(PssSubject subject, PssPermission permission) {
		return roleLogic.havePermission(subject, permission);
	}

	/**
	 * Returns the application monitor
	 */
	@Override
	public AppMonitor getAppMonitor() {
		return appMonitor;
	}

	@Override
	public void addWarning(Warning warning) {
		// Warnings raised during shutdown are dropped.
		if (!isShuttingDown()) {
			appMonitor.addWarning(warning);
		}
	}

	@Override
	public void clearWarning(Warning warning) {
		appMonitor.clearWarning(warning);
	}

	@Override
	public <T extends Warning> List<T> getWarnings(final Class<T> warningClass) {
		// Matches by exact class, so instances of subclasses of warningClass are not returned.
		return CollectionUtil.filter(appMonitor.getWarnings(), t -> t.getClass().equals(warningClass) ? (T) t : null);
	}

	@Override
	public List<RemoteWarning> getWarnings(final VdsSiteAccount vdsSiteAccount) {
		return CollectionUtil.filter(getWarnings(RemoteWarning.class),
				warning -> warning.getVdsSiteAccount().equals(vdsSiteAccount) ? warning : null);
	}

	@Override
	public void clearWarnings(VdsSiteAccount vdsSiteAccount) {
		for (RemoteWarning warning : getWarnings(vdsSiteAccount)) {
			clearWarning(warning);
		}
	}

	@Override
	public void importWarningMetadata(List<RemoteWarningMetadata> pendingWarnings, VdsSiteAccount vdsSiteAccount, MetadataImportCache importCache) {
		for (RemoteWarningMetadata warningMetadata : pendingWarnings) {
			RemoteWarning warning = new RemoteWarning(warningMetadata.getTitle(), warningMetadata.getDescription(), vdsSiteAccount);

			// Add the warning unless it is already known for this site.
			if (!importCache.warningCache.get(vdsSiteAccount).remove(warning)) {
				addWarning(warning);
			}
		}
	}

	@Override
	public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
		try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
			return db.vdsSiteAccounts.getVdsSiteAccounts(includeDeleted);
		}
	}

}
