package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.NoAuthorisationError;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.Session;
import com.albenex.pss.manager.clientserver.SessionUtil;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The server side of a logged-in admin console (see {@link PssServerSession}). The console gets
 * {@link #getProxy()}: a session check proxy ({@link SessionUtil}) exported over RMI, so every call
 * first checks that the session has not timed out and counts as activity. Calls run through the
 * server logic under the session user's audit session.
 * <p>
 * The session is valid while neither the idle time nor the time since the last call exceeds the
 * session timeout; the "other file" of an audit entry is the HTML output of the report job it
 * names; a stopped client task is a task registered with {@link #addClientTask}.
 */
public class PssServerSessionImpl implements PssServerSession, Session {

	private static final Log LOG = Log.makeLog();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long MILLIS_PER_MINUTE = 60_000L;

	private final Logic logic;
	private final AppMonitor appMonitor;
	private final AuditUser auditUser;
	private final DomainUser domainUser;
	private final ClientConnectInfo clientConnectInfo;
	private final AuditSession auditSession;
	private final String authenticationToken;
	private final Map<Long, Future<?>> clientTasks = new ConcurrentHashMap<>();

	private volatile long sessionTimeout;
	private volatile long lastTouched;
	private volatile long lastConnectionTouched;
	private volatile boolean closed;
	private PssServerSession proxy;

	private PssServerSessionImpl(Logic logic, AppMonitor appMonitor, AuditUser auditUser, DomainUser domainUser, ClientConnectInfo clientConnectInfo, long sessionTimeout) {
		this.logic = logic;
		this.appMonitor = appMonitor;
		this.auditUser = auditUser;
		this.domainUser = domainUser;
		this.clientConnectInfo = clientConnectInfo;
		this.sessionTimeout = sessionTimeout;
		this.auditSession = new AuditSession(auditUser, clientConnectInfo == null ? null : clientConnectInfo.getClientMachineName());
		byte[] token = new byte[32];
		RANDOM.nextBytes(token);
		this.authenticationToken = HexFormat.of().formatHex(token);
		this.lastTouched = System.currentTimeMillis();
		this.lastConnectionTouched = lastTouched;
	}

	/**
	 * A new session for the logged-in user, exported over RMI. The timeout is in milliseconds;
	 * null takes the session timeout setting. The VDS client is not needed by the session's calls.
	 */
	public static PssServerSessionImpl createPssServerSession(Logic logic, AppMonitor appMonitor, VdsClient vdsClient, AuditUser auditUser,
			DomainUser domainUser, ClientConnectInfo clientConnectInfo, Long sessionTimeout) {
		PssServerSessionImpl session = new PssServerSessionImpl(logic, appMonitor, auditUser, domainUser, clientConnectInfo, sessionTimeout == null ? logic.getSettings().getSessionTimeoutMs() : sessionTimeout);
		session.proxy = SessionUtil.createSessionCheckProxy(PssServerSession.class, session);
		RmiHelper.exportServerObject(session.proxy, null);
		return session;
	}

	/** The exported, checking proxy handed to the console. */
	public PssServerSession getProxy() {
		return proxy;
	}

	/** A random token that identifies this session to the web server. */
	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public String getFullUsername() {
		if (auditUser != null) {
			return auditUser.getFullUsername(false);
		}
		return domainUser != null ? domainUser.toString() : "(unknown)";
	}

	/** Whole minutes left before the session times out when idle. */
	public long getLeftTimeUntilTimeout() {
		long left = lastTouched + sessionTimeout - System.currentTimeMillis();
		return Math.max(0L, left / MILLIS_PER_MINUTE);
	}

	/** The session timeout setting changed; minutes. */
	public void sessionTimeoutChanged(int minutes) {
		sessionTimeout = minutes * MILLIS_PER_MINUTE;
	}

	/**
	 * Registers a task run for the console under its id, so that the console can stop it; the
	 * entry is removed once the task is done and asked for.
	 */
	public void addClientTask(long clientTaskId, Future<?> task) {
		clientTasks.values().removeIf(Future::isDone);
		clientTasks.put(clientTaskId, task);
	}

	// ---------------------------------------------------------------- Session

	@Override
	public boolean checkIfStillValid() {
		if (closed) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (now - lastTouched > sessionTimeout || now - lastConnectionTouched > sessionTimeout) {
			LOG.info("Session of %s timed out", getFullUsername());
			close();
			try {
				logic.userLoggingOff(auditSession);
			} catch (Throwable t) {
				LOG.error(t, "Cannot audit the log off of %s", getFullUsername());
			}
			return false;
		}
		return true;
	}

	@Override
	public void touched() {
		lastTouched = System.currentTimeMillis();
	}

	@Override
	public void connectionTouched() {
		lastConnectionTouched = System.currentTimeMillis();
	}

	@Override
	public void serverShuttingDown() {
		LOG.info("Closing the session of %s: server shutting down", getFullUsername());
		close();
	}

	/** Ends the session: its tasks are cancelled and the proxy is no longer reachable. */
	private synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		for (Future<?> task : clientTasks.values()) {
			task.cancel(true);
		}
		clientTasks.clear();
		if (proxy != null) {
			try {
				UnicastRemoteObject.unexportObject(proxy, true);
			} catch (NoSuchObjectException e) {
				// not exported (any more)
			}
		}
	}

	// ---------------------------------------------------------------- PssServerSession

	@Override
	public boolean hasPermission(PssPermission permission) {
		// a user without an application user (a domain user only) gets no permissions
		PssUserOrGroup user = auditUser == null ? null : auditUser.getPssUser();
		return logic.havePermission(logic.userAndGroupLogic().getSubject(user), permission);
	}

	private void requirePermission(PssPermission permission) {
		if (!hasPermission(permission)) {
			throw new NoAuthorisationError(getFullUsername() + " lacks the permission " + permission);
		}
	}

	@Override
	public AuditSession getAuditSession() {
		return auditSession;
	}

	@Override
	public void log(AuditEntry entry) {
		logic.log(entry);
	}

	@Override
	public AdminAppSettings getSettings() {
		return new AdminAppSettings(logic.getSettings().get().clone());
	}

	/**
	 * Takes over the parts of the settings the user may edit: the site manager connection and the
	 * web server's addresses.
	 */
	@Override
	public SettingsValidator.SettingsUpdateReport updateSettings(AdminAppSettings settings) {
		boolean siteManager = hasPermission(PssPermission.SITE_MANAGER_SETTINGS_EDIT);
		boolean webServer = hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT);
		if (!siteManager && !webServer) {
			throw new NoAuthorisationError(getFullUsername() + " may not edit the settings");
		}
		Settings wanted = settings.getSettings();
		return logic.settingsLogic().updateSettings(s -> {
			if (siteManager) {
				s.updateVdsSiteSettings(wanted);
			}
			if (webServer && wanted.getWebServerConfig() != null) {
				s.setWebServerConfig(wanted.getWebServerConfig());
			}
		}, auditSession);
	}

	@Override
	public File getInfrastructureDir() throws RemoteException {
		try {
			return logic.getInitSettings().getInfrastructureDir();
		} catch (java.io.FileNotFoundException e) {
			throw new RemoteException("The infrastructure directory cannot be found", e);
		}
	}

	@Override
	public String getMainWebUri() {
		WebServerConfig config = logic.getSettings().get().getWebServerConfig();
		if (config == null) {
			return null;
		}
		PublicAddressConfig address = config.getWebPublicAddressOrFallback();
		return address == null ? null : StringUtil.trimToNull(address.getUrl());
	}

	@Override
	public List<DeviceShim> getConfiguredDevices() {
		List<DeviceShim> shims = new ArrayList<>();
		for (Device device : logic.getConfiguredDevices()) {
			shims.add(new DeviceShim(device.getLongId(), device.getDisplayId()));
		}
		return shims;
	}

	@Override
	public List<AuditFilterUser> getAllAuditableUsers() {
		return logic.getAllAuditableUsers();
	}

	@Override
	public List<AuditEntry> getAuditEntryReport(Date startDate, Date endDate, DeviceShim device, AuditEntry.EventType eventType,
			String videoFileUrn, Basestation exportBasestation, String exportSignature, IncidentReference incidentReference,
			AuditFilterUser user, String signature, String likeText, int maxRows) {
		requirePermission(PssPermission.AUDIT_VIEW_ALL);
		List<Device> devices = null;
		if (device != null) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				Device found = ctxt.db.devices.findByDid(device.getDid(), false);
				if (found == null) {
					return new ArrayList<>();
				}
				devices = Collections.singletonList(found);
			}
		}
		List<AuditFilterUser> users = user == null ? null : Collections.singletonList(user);
		// newest first
		return logic.findAuditEntries(exportBasestation, startDate, endDate, devices, eventType, videoFileUrn, exportSignature,
				incidentReference, null, users, StringUtil.trimToNull(signature), StringUtil.trimToNull(likeText), false, null, maxRows);
	}

	@Override
	public List<AuditEntry> findAuditEntriesForDigest(Digest digest) {
		requirePermission(PssPermission.AUDIT_VIEW_ALL);
		return logic.findAuditEntries(null, null, null, null, null, null, null, null, digest, null, null, null, false, null, null);
	}

	/**
	 * The HTML output of the finished report job the entry names; null when it names none or the
	 * job has no such output. With audit, the viewing is logged.
	 */
	@Override
	public byte[] getOtherFile(AuditEntry entry, boolean audit) throws RemoteException {
		String reportSignature = entry == null ? null : entry.getAffectedReportJobSignature();
		if (reportSignature == null) {
			return null;
		}
		requirePermission(PssPermission.AUDIT_VIEW_ALL);
		ReportJob report;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			report = ctxt.db.reportJobs.find().stream()
					.filter(r -> reportSignature.equals(r.getSignature()))
					.findFirst().orElse(null);
		}
		if (report == null || !report.isFinished() || report.isFailed()) {
			return null;
		}
		AtomicReference<LockedFileStoreFile> html = new AtomicReference<>();
		byte[] content;
		try (LockedFileStoreDir dir = logic.getLockedFileStoreDir(report)) {
			dir.walkTree(file -> {
				if (file.getFileName().toLowerCase(Locale.ENGLISH).endsWith(".html")) {
					html.set(file);
					return false;
				}
				return true;
			});
			if (html.get() == null) {
				return null;
			}
			try (InputStream in = html.get().read()) {
				content = in.readAllBytes();
			}
		} catch (Exception e) {
			throw new RemoteException("Cannot read the output of report " + reportSignature, e);
		}
		if (audit) {
			logic.log(AuditLog.exportEvent(AuditEntry.EventType.REPORT_DOWNLOAD, auditSession, null,
					"Report " + reportSignature + " viewed in the admin console", null));
		}
		return content;
	}

	@Override
	public VideoFile getVideoFileFromUrn(String urn) {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.videoFiles.getByUrn(urn);
		}
	}

	/**
	 * Export jobs whose signature starts with the prefix; includeOld null or true also lists
	 * deleted jobs. Each job goes to the console with its profile, owner and incident loaded: the
	 * list shows the profile's type, and a job handed back to cancel or retry is audited with its
	 * incident.
	 */
	@Override
	public List<ExportJob> findExportJobs(Boolean includeOld, boolean includeAuto, String signaturePrefix, ExportProfileType profileType) {
		ExportJobFilter filter = new ExportJobFilter();
		filter.visibility = Boolean.FALSE.equals(includeOld) ? OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED : OwnedItemVisibility.FILTER_INCLUDE_ALL;
		filter.includeCompletedAuto = includeAuto;
		if (!StringUtil.isEmpty(signaturePrefix)) {
			filter.signatureLike = signaturePrefix.replace("%", "_") + "%";
		}
		if (profileType != null) {
			filter.profileTypes = Collections.singletonList(profileType);
		}
		return logic.exportLogic().findExportJobs(filter);
	}

	@Override
	public void retryExportJob(ExportJob job) {
		requirePermission(PssPermission.EXPORT_MANAGE_ALL);
		logic.exportLogic().retryExportJob(job, auditSession, false);
	}

	@Override
	public void retryExportJobs() {
		requirePermission(PssPermission.EXPORT_MANAGE_ALL);
		logic.exportLogic().retryAllExportJobs(auditSession);
	}

	@Override
	public void deleteExportJob(ExportJob job) throws RemoteException {
		requirePermission(PssPermission.EXPORT_MANAGE_ALL);
		try {
			logic.exportLogic().deleteExportJob(job, auditSession);
		} catch (Exception e) {
			throw new RemoteException("Cannot delete export job " + job, e);
		}
	}

	@Override
	public void stopClientTask(long clientTaskId) {
		Future<?> task = clientTasks.remove(clientTaskId);
		if (task == null) {
			LOG.info("No client task %s to stop for %s", clientTaskId, getFullUsername());
			return;
		}
		task.cancel(true);
	}

	@Override
	public ServiceResource.ServiceLogResource createServiceLogResource(String name) {
		return logic.createServiceLogResource(name, PssLog.LogType.PSS_LOG);
	}

	@Override
	public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource.ServiceLogResource resource, int offset, int length) {
		return logic.getServiceResourceChunk(resource, offset, length);
	}

	@Override
	public void deleteServiceResource(ServiceResource.ServiceLogResource resource) throws RemoteException {
		try {
			logic.deleteServiceResource(resource, true);
		} catch (ServiceResource.UnsupportedServiceResource e) {
			throw new RemoteException("Cannot delete service resource " + resource, e);
		}
	}

	// ---------------------------------------------------------------- AppMonitorSession

	@Override
	public Collection<Warning> getAppStatusWarnings() {
		return appMonitor.getWarnings();
	}

	@Override
	public int getAppStatusWarningCount() {
		return appMonitor.getWarningCount();
	}

	@Override
	public boolean hasAppStatusUnreadWarnings() {
		return appMonitor.hasUnreadWarnings();
	}

	@Override
	public void appStatusWarningRead(Warning warning) {
		appMonitor.warningRead(warning);
	}

	@Override
	public String toString() {
		return "PssServerSession[" + getFullUsername() + (clientConnectInfo == null ? "" : " on " + clientConnectInfo.getClientMachineName()) + "]";
	}
}
