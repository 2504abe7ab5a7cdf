package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.Session;
import com.albenex.pss.manager.model.monitor.AppMonitorSession;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * The remote session of a logged-in Swing admin client (RMI): what the admin screens ask of the
 * server, and the application warnings. One is made per login by Logic.getServerSession (PssServerSessionImpl).
 */
public interface PssServerSession extends Remote, AppMonitorSession {

	/** Whether the session is still usable (not timed out or logged out); using it extends it. */
	@Session.DoesNotPreventTimeout
	@Session.NoValidSessionRequired
	boolean checkIfStillValid() throws RemoteException;

	/** Told to the client when the server stops; the session ends. */
	@Session.NoValidSessionRequired
	void serverShuttingDown() throws RemoteException;

	boolean hasPermission(PssPermission permission) throws RemoteException;

	AuditSession getAuditSession() throws RemoteException;

	void log(AuditEntry entry) throws RemoteException;

	AdminAppSettings getSettings() throws RemoteException;

	SettingsValidator.SettingsUpdateReport updateSettings(AdminAppSettings settings) throws RemoteException;

	File getInfrastructureDir() throws RemoteException;

	String getMainWebUri() throws RemoteException;

	List<DeviceShim> getConfiguredDevices() throws RemoteException;

	List<AuditFilterUser> getAllAuditableUsers() throws RemoteException;

	List<AuditEntry> getAuditEntryReport(Date startDate, Date endDate, DeviceShim device, AuditEntry.EventType eventType,
			String videoFileUrn, Basestation exportBasestation, String exportSignature, IncidentReference incidentReference,
			AuditFilterUser user, String signature, String likeText, int maxRows) throws RemoteException;

	List<AuditEntry> findAuditEntriesForDigest(Digest digest) throws RemoteException;

	/** The file (e.g. an exported report) an audit entry refers to, when it has one; null if not. */
	byte[] getOtherFile(AuditEntry entry, boolean audit) throws RemoteException;

	VideoFile getVideoFileFromUrn(String urn) throws RemoteException;

	List<ExportJob> findExportJobs(Boolean includeOld, boolean includeAuto, String signaturePrefix, ExportProfileType profileType) throws RemoteException;

	void retryExportJob(ExportJob job) throws RemoteException;

	void retryExportJobs() throws RemoteException;

	void deleteExportJob(ExportJob job) throws RemoteException, com.albenex.pss.manager.model.lock.UnableToLockException;

	void stopClientTask(long clientTaskId) throws RemoteException;

	ServiceResource.ServiceLogResource createServiceLogResource(String name) throws RemoteException;

	ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource.ServiceLogResource resource, int offset, int length) throws RemoteException;

	void deleteServiceResource(ServiceResource.ServiceLogResource resource) throws RemoteException;
}
