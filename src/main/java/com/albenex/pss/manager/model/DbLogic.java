package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.util.Range;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * A partial interface to the database logic.
 */
public interface DbLogic {
    /**
     * Either finds and updates, or creates a new device.
     * 
     * @param m device metadata for update
     */
    public Device configureDevice(final DeviceMetadata m);

    /**
     * Returns all audit entries within specified date range and filter criterias.
     */
    public List<AuditEntry> findAuditEntries(final Basestation basestation, final Date startDate, final Date endDate, final List<Device> devices,
            final AuditEntry.EventType eventType, final String deviceFilter, final String actorFilter, IncidentReference incidentRef, final Digest digest,
            final List<AuditFilterUser> auditFilterActors, final String criteria, final String order, final boolean descending, final Integer first, final Integer count);

    /**
     * Count how many devices have at least one report with audit entries within the date range.
     * 
     * @param warningEvents - list of event types for which to check the audit tables.
     */
    public int countDevicesWithReportAuditEntries(final Date startDate, final Date now, final AuditEntry.EventType[] warningEvents);

    public List<Device> getConfiguredDevices();

    public void purgeAppTempDir();

    public Incident getIncident(final long incidentId);

    public void processAllIncidentMetadata(long startId, MetadataBuilder builders, QueryResultProcessor<IncidentMetadata> resultProcessor);

    public VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry(VdsSiteExport vdsSiteExport);

    /**
     * Finalise the initiated export.
     * 
     * @param export
     *            the vds site export
     */
    public void vdsSiteExportInitiated(final VdsSiteExport export) throws IOException;

    public VdsSiteExport findVdsSiteExport(final VdsSiteController controller, final String pssVdsSiteId, final String pssExportId);

    public void addVdsSiteExport(final VdsSiteExport vdsSiteExport, final AuditSession session);

    public Long getVdsSiteMetadataVersionWindowStart(VdsSiteAccount account);

    public void recordVdsSiteMetadataVersionWindowAfterImport(final VdsSiteAccount account, final Range<Long> windowVersionNumbers);

    /**
     * Changes the pss user password.
     * 
     * @param userLoginType
     *            the user login type
     * @param oldCredentials
     *            the old credentials
     * @param newCredentials
     *            the new credentials
     * @return true, if successful
     */
    public boolean changePssUserPassword(final LoginType userLoginType, final Credentials oldCredentials, final Credentials newCredentials, final String comment)
            throws PssLoginException;

    /**
     * Validates role elevation.
     * 
     * @param credentials
     *            the credentials
     * @param permission
     *            the required elevation permission
     */
    public boolean validateRoleElevation(final AuthenticateCredentials credentials, final String permission) throws PssLoginException;

    /**
     * When allowDefaultUserWhenLockedOut is true, a default user may still log in while locked
     * out. Failures are reported as PssLoginException.
     */
    public AuthenticateResult loginPssUser(final AuthenticateCredentials credentials, final String ipAddress, final PssPermission pssPermission,
            final String clientIdentifier, final boolean allowDefaultUserWhenLockedOut, final UiBundle.Accessor uiBundleAccessor) throws PssLoginException;

    public AuthenticateResult loginPssUserForRtsp(final AuthenticateCredentials credentials, final String clientName) throws PssLoginException;

    public PssServerSession getServerSession(final Credentials credentials, final ClientConnectInfo connectInfo) throws PssLoginException;

    public List<AuditFilterUser> getAllAuditableUsers();

    /**
     * @return a replication version number less than all future version numbers
     */
    public long getReplicationVersionNumberLessThanAllFutureVersionNumbers();

}
