package com.albenex.pss.manager.model;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.db.PasswordFileHelper;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.lock.LockManager;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.ThrowingPrintWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Server-side implementation of Logic. While shutting down, several entry points return false or
 * null or do nothing instead of starting new work.
 */
public class LogicImpl implements Logic {

	private static final Log LOG = Log.makeLog();

	private final PssServerRemote pssServer;
	private PssDatabase db;
	private Filesystem filesystem;
	private FileStorageLogic fileStorageLogic;
	private boolean shuttingDown;
	private InitSettings initSettings;

	private ScheduledExecutorService longTaskExecutor;

	private PssServerListenerSet listeners = new PssServerListenerSet(this);
	private Timer systemEventTimer = new SaferTimer("system-event-timer", true);

	private VdsClient vdsClient;
	private WebServerController webServerController;
	private VdsLogic vdsLogic;
	private boolean restarting = false;

	private LogicInitDetails initDetails;
	private File platformStatusFile;
	private String platformFailureStatusMessage;

	private LockManager lockManager;
	private DeviceLogic deviceLogic;
	private GridLogic gridLogic;
	private UserAndGroupLogic userAndGroupLogic;

	/**
	 * Guards filespaceState transitions, so listeners and the recheck task see each change exactly
	 * once.
	 */
	private final Object frozenCheckLock = new Object();
	private ServerFilespaceState filespaceState = ServerFilespaceState.GOOD;
	/**
	 * Null whenever no recheck is scheduled; scheduleFileSpaceCheck relies on this to avoid
	 * scheduling twice.
	 */
	private ScheduledFuture<?> recheckFileSpaceTask;

	@Override
	public void recordVdsSiteMetadataVersionWindowAfterImport(VdsSiteAccount siteAccount,
			Range<Long> versionWindow) {
		// Replication status is keyed by basestation, so an account without one cannot be
		// recorded.
		if (siteAccount.getBasestation() == null) {
			LOG.info("Cannot record metadata import window - account %s has no basestation", siteAccount.getName());
			return;
		}
		VdsSiteReplicationStatus status = db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
		Long lastImportedVersion = (status==null ? null : status.getLastMetadataImportLatestVersionNumber());
		// With nothing imported yet, only a window starting below zero is accepted. Otherwise the
		// window must overlap or touch the last imported version. With 120 recorded, [100,150] is
		// accepted and stores 150, while [130,160] is rejected because 121 to 129 would be lost.
		if ((lastImportedVersion==null && versionWindow.getStart()<0) ||
			(lastImportedVersion!=null && versionWindow.getStart()<=lastImportedVersion)) {
			// the new window must start no later than the last imported version, so that no versions are skipped
			LOG.info("Recording metadata import window %s (last imported version %d)", versionWindow, lastImportedVersion);
			if (status==null) {
				status = new VdsSiteReplicationStatus();
				status.setBasestation(siteAccount.getBasestation());
			}
			status.setLastMetadataImportLatestVersionNumber(versionWindow.getStop());
			status.setLastMetadataImportTime(new Date());
			// A freshly created status is saved; an existing one is updated.
			if (status.isTransient()) {
				db.vdsSiteReplicationStatus.save(status);
			} else {
				db.vdsSiteReplicationStatus.update(status);
			}
		} else {
			LOG.info("Metadata import window %s did not match last imported version %d", versionWindow, lastImportedVersion);
		}
		// Commits even when the window was rejected, ending the transaction either way.
		HibernateContext.commit();
	}

	@Override
	public boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
		return vdsLogic.getSiteExportManager()
				   .getExportController(export)
				   .requestDelete(auditSession);
	}


	@Override
	public boolean retryVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
		return vdsLogic.getSiteExportManager()
				   .getExportController(export)
				   .requestRetry(auditSession, null);
	}


	@Override
	public VdsClient getVdsClient() {
		return vdsClient;
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	@Override
	public WebServerController getWebServerController() {
		return webServerController;
	}

	/**
	 * Changes the password of a PSS, WIN_SSO or PASSTHROUGH account.
	 * You need to verify the old credentials to be allowed to change password.
	 */
	@Override
	public boolean changePssUserPassword(LoginType loginType, Credentials oldCredentials, Credentials newCredentials,
										 String machineName) throws PssLoginException {
		// Every other login type is rejected before any credential check takes place.
		if (!(loginType == LoginType.PSS || loginType == LoginType.WIN_SSO || loginType == LoginType.PASSTHROUGH)) {
			throw new UnsupportedOperationException();
		}
		AuthenticateCredentials oldCreds = new AuthenticateCredentials(oldCredentials, null, false, true);
		// The old credentials are checked first, and a failure is audited as a failed password
		// change.
		AuthenticateResult authResult = validatePssUserCredentials(oldCreds, LoginAuditEventType.CHANGE_PASSWORD_FAILED, machineName);
		PssUserOrGroup user = authResult.getPssUser();
		AuditSession auditSession = new AuditSession(authResult.getAuditUser(), machineName);
		boolean result = userAndGroupLogic.changePssUserPassword(user,
																 PasswordStorage.createPasswordHash(newCredentials),
																 false,
																 auditSession);
		// The password change only takes effect once this commit runs.
		HibernateContext.commit();
		return result;
	}

	/**
	 * Reconfirms the user's credentials before their role is elevated.
	 */
	@Override
	public boolean validateRoleElevation(AuthenticateCredentials credentials,
										 String machineName) throws PssLoginException {
		// Elevation is allowed only when the credentials resolve to a PSS user; failures are
		// audited as failed elevations.
		return validatePssUserCredentials(credentials, LoginAuditEventType.ROLE_ELEVATION_FAILED, machineName)
				.getPssUser() != null;
	}

	@Override
	public void addLongTask(Runnable task) {
		longTaskExecutor.submit(task);
	}

	@Override
	public ScheduledFuture<?> scheduleLongTask(Runnable r, long time, TimeUnit unit) {
		return longTaskExecutor.schedule(r, time, unit);
	}

	@Override
	public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
		return PssLog.createServiceResource(name, logType);
	}

	@Override
	public void restart() {
		// A restart requested during shutdown is ignored. Otherwise it runs on the long-task
		// executor, so the caller does not wait for the service restart.
		if (!shuttingDown) {
			addLongTask(this::doServiceRestartNow);
		}
	}

	private void doServiceRestartNow() {
		// Set before the restart request, so the shutdown that follows can tell it was asked to
		// restart.
		restarting = true;
		LOG.info("RUNTIME SHUTDOWN - requesting restart after shutdown");
		OsUtil.restartService(pssServer);
	}

	@Override
	public boolean exportDatabase(File file, String dbName) {
		if (shuttingDown) {
			return false;
		}
		// The export is gzipped exactly when the target file name has the "gz" suffix.
		boolean useGzip = FileUtil.hasFileSuffix(file.getName(), "gz");
		return exportDatabase(file, useGzip, dbName);
	}

	@Override
	public ServiceResource exportDatabase(boolean useGzip) throws IOException {
		ServiceResource.ServiceFileResource resource = createServiceResource("db-export", null);
		// Null means the resource could not be created, for example during shutdown.
		if (resource == null) {
			return null;
		}
		final File resourceFile = resource.getFile();
		boolean ok = exportDatabase(resourceFile, useGzip);
		if (ok) {
			LOG.info("Database exported to file - returning resource: %s", resource);
			// remove the exported file after 10 minutes
			systemEventTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					resourceFile.delete();
				}
			}, 600000L);
		} else {
			// A failed export leaves no resource behind: the partial file is deleted and null is
			// returned.
			LOG.info("Database export failed - remove resource file", resource);
			resource.getFile().delete();
			resource = null;
		}
		return resource;
	}

	private boolean exportDatabase(File file, boolean useGzip) {
		return exportDatabase(file, useGzip, "pss");
	}

	private boolean exportDatabase(File file, boolean useGzip, String dbName) {
		// Only the database core node can export, and only from Postgres.
		if (!gridLogic.isDbCore()) {
			LOG.error("Cannot export database from grid worker");
			return false;
		}
		if (DatabaseType.get() != DatabaseType.POSTGRES) {
			LOG.error("Cannot export SQL server database");
			return false;
		}
		String host;
		String port;
		File pgPass;
		try {
			host = initSettings.getDbHost();
			port = initSettings.getDbPort();
			pgPass = PasswordFileHelper.getPgPassFile(initSettings);
		} catch (IOException e) {
			LOG.error(e, "Cannot export database without settings");
			return false;
		}
		return PssPostgresDatabaseServer.exportToFile(host, port, pgPass, file, useGzip, false, dbName);
	}

	@Override
	public ServiceResource.ServiceFileResource createServiceResource(String name, File file) throws IOException {
		if (shuttingDown) {
			return null;
		}
		return filesystem.createServiceFileResource(name, file);
	}

	@Override
	public File getServiceResourceFile(ServiceResource resource)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource {
		ServiceResource serviceResource = findServiceResource(resource, true);
		if (serviceResource == null) {
			throw new ServiceResource.UnknownServiceResource(resource);
		}
		if (serviceResource instanceof ServiceResource.ServiceFileResource ) {
			return ((ServiceResource.ServiceFileResource)serviceResource).getFile();
		}
		throw new ServiceResource.UnsupportedServiceResource(serviceResource);
	}

	@Override
	public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length) {
		final ServiceResource serviceResource = findServiceResource(resource, true);
		if (serviceResource == null) {
			return ServiceResource.ServiceResourceChunk.makeFail("No such service resource found: ", resource.getSignature());
		}
		switch (serviceResource.getType()) {
			case FILE:
				return filesystem.getServiceResourceChunk(((ServiceResource.ServiceFileResource) serviceResource), offset, length);
			// Log resources ignore the offset and only honour the length.
			case LOG:
				return PssLog.getServiceLogChunk((ServiceResource.ServiceLogResource) serviceResource, length);
			default:
				return ServiceResource.ServiceResourceChunk.makeFail("Unsupported ServiceResource: %s", serviceResource.getSignature());
		}
	}

	@Override
	public void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk chunk)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException {
		// The first chunk may target a resource whose file does not exist yet; every later chunk
		// requires it to exist.
		ServiceResource serviceResource = findServiceResource(resource, !chunk.isFirst());
		if (serviceResource == null) {
			throw new ServiceResource.UnknownServiceResource(resource);
		}
		if (serviceResource instanceof ServiceResource.ServiceFileResource) {
			filesystem.appendServiceResourceChunk((ServiceResource.ServiceFileResource)serviceResource, chunk);
			return;
		}
		throw new ServiceResource.UnsupportedServiceResource(serviceResource);
	}

	@Override
	public void deleteServiceResource(ServiceResource resource, boolean deleteFile)
			throws ServiceResource.UnsupportedServiceResource {
		// Deleting an unknown resource is a silent no-op.
		ServiceResource serviceResource = findServiceResource(resource, false);
		if (serviceResource == null) {
			return;
		}
		switch(serviceResource.getType()) {
			case FILE:
				filesystem.deleteServiceResource((ServiceResource.ServiceFileResource)serviceResource, deleteFile);
				break;
			case LOG:
				PssLog.deleteServiceResource((ServiceResource.ServiceLogResource)serviceResource);
				break;
			default:
				throw new ServiceResource.UnsupportedServiceResource(serviceResource);
		}
	}

	private ServiceResource findServiceResource(ServiceResource lookFor, boolean mustExist) {
		// During shutdown every lookup fails, so callers treat the resource as unknown.
		if (shuttingDown) {
			return null;
		}
		ServiceResource.ServiceResourceType type = lookFor.getType();
		switch(lookFor.getType()) {
			case FILE:
				return filesystem.findServiceFileResource(lookFor.getSignature(), lookFor.getName(), mustExist);
			case LOG:
				return PssLog.findServiceLogResource(lookFor.getSignature());
			default:
				LOG.error("Unsupported ServiceResourceType: %s", type);
				return null;
		}
	}

	public LogicInitDetails getInitDetails() {
		return initDetails;
	}

	public void setInitDetails(LogicInitDetails.InitDetailsStatus status, String msg) {
		this.initDetails = new LogicInitDetails(status, msg);
		LOG.info(initDetails.toString());
		writePlatformStatus(msg);
	}

	private void openPlatformStatus(boolean startup) {
		// Opens the status file that reports initialisation progress to the platform.
		platformStatusFile = OsUtil.getPlatformStatusFile("pss-manager-logic-init", 55);
		if (startup) {
			// Only a startup clears an earlier failure message; any other open keeps it, so it is
			// still appended to later status lines.
			platformFailureStatusMessage = null;
			OsUtil.initPlatformFirewallStatus();
		}
	}

	private void writePlatformStatus(String msg) {
		if (platformStatusFile != null) {
			// A recorded failure is appended to every later status line until the next startup
			// clears it.
			if (platformFailureStatusMessage != null) {
				msg += " (init-error: " + platformFailureStatusMessage + ")";
			}
			try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(platformStatusFile)) {
				w.println(msg);
			} catch (Throwable e) {
				LOG.error(e, "Error writing status file: %s", platformStatusFile);
			}
		}
	}

	private void setPlatformFailureStatus(Throwable e) {
		if (platformStatusFile != null) {
			// A failure is only kept while a status file is open to report it.
			platformFailureStatusMessage = ExceptionUtil.getSanitisedMessage(e, null);
		}
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.error(e, "Logic startup error");
		}
	}

	private void closePlatformStatus() {
		if (platformStatusFile != null) {
			// If deletion fails, the reference is kept and later status writes still go to the
			// same file.
			if (platformStatusFile.delete()) {
				platformStatusFile = null;
			} else {
				LOG.error("Could not delete platform status file: %s", platformStatusFile);
			}
		}
	}

	@Override
	public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNew, boolean mayHaveNewPath) {
		// New file spaces, or ones whose path may have changed, get the full check; others get the
		// check for existing spaces.
		if (isNew || mayHaveNewPath) {
			return fileStorageLogic.checkNewOrUpdatedFileSpace(fileSpace, isNew);
		} else {
			return fileStorageLogic.checkExistingFileSpace(fileSpace);
		}
	}

	@Override
	public void checkBrokenFileSpaces() {
		setServerFilespaceState(fileStorageLogic.computeServerFilespaceState());
	}

	/**
	 * Schedules a re-check of all file spaces every minute, starting after 15 seconds.
	 */
	void scheduleFileSpaceCheck() {
		if (isShuttingDown()) {
			return;
		}
		if (recheckFileSpaceTask != null) {
			return; //already scheduled
		}
		LOG.info("Re-check broken file spaces scheduled");
		// The task must not throw: with scheduleAtFixedRate, one exception would cancel all later
		// runs.
		Runnable task = () -> {
			try {
				LOG.warn("Checking broken filespaces");
				fileStorageLogic.checkAllFileSpaces(false);
			} catch (Throwable t) {
				LOG.error("Error checking broken filespaces");
			}
		};
		recheckFileSpaceTask = longTaskExecutor.scheduleAtFixedRate(task, 15000L, 60000L,
				TimeUnit.MILLISECONDS);
	}

	private void cancelScheduledFileSpaceCheck() {
		if (recheckFileSpaceTask != null) {
			LOG.info("Cancelled scheduled filespace check");
			// Passing false lets a check that is already running finish.
			recheckFileSpaceTask.cancel(false);
			recheckFileSpaceTask = null;
		}
	}

	@Override
	public void setServerFilespaceState(ServerFilespaceState filespaceState) {
		synchronized (frozenCheckLock) {
			// Setting the current state again does nothing, so listeners are not re-fired.
			if (this.filespaceState == filespaceState) {
				return;
			}
			boolean wasFrozen = this.filespaceState == ServerFilespaceState.FROZEN;
			boolean isFrozen = filespaceState == ServerFilespaceState.FROZEN;
			this.filespaceState = filespaceState;
			// Listeners hear only about crossings into or out of FROZEN, not changes between the
			// other states.
			if (wasFrozen != isFrozen) {
				listeners.fireServiceStatusUpdated(isFrozen);
			}
			// The periodic recheck runs while any state other than GOOD holds and is cancelled
			// once GOOD is reached.
			if (filespaceState != ServerFilespaceState.GOOD) {
				scheduleFileSpaceCheck();
			} else {
				cancelScheduledFileSpaceCheck();
			}
			// Recovery work runs on the long-task executor so it is not done while this lock is
			// held.
			if (wasFrozen && !isFrozen) {
				// we just recovered from a frozen state - re-check for outstanding downloads to retry
				addLongTask(deviceLogic::retryBrokenFileSpaceDownloads);
			}
		}
	}

	@Override
	public boolean isServerFrozen() {
		return filespaceState == ServerFilespaceState.FROZEN;
	}

	@Override
	public void checkNotFrozen() throws FileStoreUnavailableException {
		if (filespaceState == ServerFilespaceState.FROZEN) {
			List<FileSpace> brokenFilespaces = fileStorageLogic.getBrokenFilespaces();
			// The wording is singular for exactly one broken filespace. Each filespace is listed
			// on its own line as "name: path".
			StringBuilder sb = new StringBuilder(brokenFilespaces.size() == 1 ? "The following filespace is broken "
																				+ ":" : "The following filespaces are broken :");
			for (FileSpace fs : brokenFilespaces) {
				sb.append("\n\t").append(fs.getName()).append(": ").append(fs.getPath());
			}
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, sb.toString());
		}
	}
	@Override
	public void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException{
		lockManager.renewLock(lockKeys, lockOwner, expire, isReadLock, deleted);
	}

	@Override
	public void tryLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException {
		lockManager.tryLock(lockKeys, lockOwner, expire, isReadLock, deleted);
	}

	@Override
	public void tryUnlock(Set<Lockable> lockKeys, LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException {
		lockManager.tryUnlock(lockKeys, exprectedLockOwner, isReadLock);
	}

	@Override
	public void removeLocks(LockOwner owner) {
		lockManager.removeLocks(owner);
	}

	@Override
	public List<AuditFilterUser> getAllAuditableUsers() {
		List<AuditFilterUser> auditableUsers = new ArrayList<>();
		HashMap<String, AuditFilterUser> filterUsersByPssName = new HashMap<>();
		HashMap<String, AuditFilterUser> filterUsersByDomainName = new HashMap<>();
		
		List<PssUserOrGroup> ugs = db.pssUsersAndGroups.getPssUsersOrGroups(null, false, false, false, null, false);
		for(PssUserOrGroup ug: ugs){
			String userName = ug.getUsername();
			// PSS users are deduplicated by exact username.
			if(!filterUsersByPssName.containsKey(userName)){
				AuditFilterUser filterUser = new AuditFilterUser(ug);
				filterUsersByPssName.put(userName , filterUser);
				auditableUsers.add(filterUser);
			}
		}
		
		List<DomainUser> domainUsers = db.domainUsers.findAll();
		for(DomainUser user: domainUsers){
			String userName = user.toString();
			// Domain users are matched case-insensitively. The fixed English locale keeps
			// lower-casing the same on every platform default locale.
			String lowerUserName = userName.toLowerCase(Locale.ENGLISH);
			if(!filterUsersByDomainName.containsKey(lowerUserName)){
				AuditFilterUser filterUser = new AuditFilterUser(user);
				filterUsersByDomainName.put(lowerUserName ,filterUser);
				auditableUsers.add(filterUser);
			}
		}
		
		db.auditUsers.processAll(new QueryResultProcessor<AuditUser>() {
			@Override
			public void process(AuditUser user) {
				// PSS_USER_WITH_DOMAIN_AUTH audit users are attached to both a PSS entry and a
				// domain entry.
				if(user.getUserType() == AuditUser.UserType.PSS_USER || user.getUserType() == AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH){
					AuditFilterUser.addAuditUser(user, filterUsersByPssName.get(user.getUserName()));
				}
				if(user.getUserType() == AuditUser.UserType.DOMAIN_USER || user.getUserType() == AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH){
					AuditFilterUser.addAuditUser(user, filterUsersByDomainName.get(user.getDomainUser().toLowerCase(Locale.ENGLISH)));
				}			
			}		
		});
		
		// An entry built without a user always ends the list.
		auditableUsers.add(new AuditFilterUser());
		HibernateContext.commit();
		return auditableUsers;
	}

	@Override
	public Timer getSystemEventTimer() {
		return systemEventTimer;
	}

	@Override
	public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge)
			throws FileStoreUnavailableException, FilesystemFull {
		// Delegates with null as the fourth argument.
		return reserveSpaceForDeviceFile(deviceFile, bytes, minAge, null);
	}
}
