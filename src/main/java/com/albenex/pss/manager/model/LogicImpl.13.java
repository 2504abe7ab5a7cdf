package com.albenex.pss.manager.model;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vma.VmaLogic;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import java.io.IOException;
import java.util.Date;
import javax.security.auth.login.LoginException;

public class LogicImpl implements Logic {
	private static final Log LOG = Log.makeLog();

	private PssDatabase db;

	private boolean shuttingDown;
	private Discovery discovery;

	/**
	 * The application username to hold audit logs internal to the service process.
	 */
	private AuditUser applicationUser;

	private PssServerListenerSet listeners = new PssServerListenerSet(this);

	private VdsLogic vdsLogic;

	private ExportLogic exportLogic;

	private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;

	private AuditLogic auditLogic;

	private UserAndGroupLogic userAndGroupLogic;

	private PasswordComplexityLogic passwordComplexityLogic;

	private SettingsLogic settingsLogic;

	private AuthenticateResult validatePssUserCredentials(AuthenticateCredentials credentials,
			LoginAuditEventType loginAuditEventType, String client) throws PssLoginException {
		if (shuttingDown) {
			// NOTE we can fail to login even with administrator permissions
			// as the system is shutting down cleanly
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "The service is shutting down");
		}
		if (credentials == null) {
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "No PSS user credentials supplied");
		}

		PssUserOrGroup user = db.pssUsers.findUserByNameLocked(credentials.getCredentials().getUsername(), false);
		if (user == null) {
			logPssUserValidationAudit(AuditEntryBuilder.create(new AuditSession(AuditUser.SYSTEM_USER, client)),
					loginAuditEventType, AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
					AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH, credentials);
			// Commit before throwing so the failure audit survives the exception.
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED,
					"Cannot authenticate user: " + credentials);
		}
		PssSubject subject = userAndGroupLogic.getSubject(user);
		PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);

		// The audit user is resolved before any failure path so the audits below are attributed to
		// this account; for an unknown name the failure is audited as the system user.
		AuditUser auditUser = db.auditUsers.findOrCreate(user, null, true);
		AuthenticateResult result = new AuthenticateResult(auditUser, auditUser.getPssUser(), true);
		AuditSession auditSession = new AuditSession(auditUser, client);

		PssUserStats stats = db.pssUserStats.getOrCreate(user);
		// The lock test runs before the password check, so a wrong password on a locked account
		// neither reaches the checker nor raises the failure counter.
		if (stats.isLocked()) {
			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_USER_LOCKED,
					AuditTemplateType.RTSP_LOGIN_FAILED_USER_LOCKED, AuditTemplateType.CHANGE_PASSWORD_FAILED_USER_LOCKED,
					AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED, credentials);
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_LOCKED,
					"User account is locked: " + credentials);
		}
		if (!userAndGroupLogic.getPasswordChecker().isPasswordCorrect(user, credentials.getCredentials())) {
			// Lockout counting applies only to enabled accounts and only when the policy limit is
			// non-zero; zero turns lockout off. The counter is saved before the limit test, so
			// every failure is recorded even when no lock follows.
			if (user.isEnabled() && complexity.getMaxSequentialFailedLogins() != 0) {
				int currentSequentialFailedLogin = stats.increaseSequentialFailedLogin();
				db.pssUserStats.saveStats(stats);
				if (currentSequentialFailedLogin >= complexity.getMaxSequentialFailedLogins()
						&& userAndGroupLogic.isLockable(user)) {
					if (user.isGroup()) {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
					} else {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
					}
					// lock the account
					stats.lockUntil(new Date(DateUtil.currentTimeMillis()
							+ (complexity.getLoginAutolockTimeout() * 60L * 1000L)));
				}
			}

			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH, AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
					AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH, credentials);
			// commit make it possible to track sequential failed login
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED,
					"Cannot authenticate user: " + credentials);
		}

		// This check comes after the password check, so a wrong password on a suspended account
		// reports AUTH_FAILED, not ACCOUNT_SUSPENDED.
		if (!user.isEnabled()) {
			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_ACCOUNT_SUSPENDED,
					AuditTemplateType.RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED,
					AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED, credentials);
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_SUSPENDED,
					"User account is suspended: " + credentials);
		}
		// A temporary password life of zero disables expiry. The life is added directly to the
		// last change time in milliseconds, and an in-memory temporary password is exempt.
		if (complexity.getTemporaryPasswordLife() != 0) {
			if (user.isTemporaryPassword()
					&& !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
				// check that the temporary password has not expired
				if (new Date().after(
						new Date(user.getLastPasswordChangeDate().getTime() + complexity.getTemporaryPasswordLife()))) {
					if (user.isGroup()) {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
					} else {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
					}

					logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
							AuditTemplateType.LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED, credentials);

					// lock the account for the configured autolock timeout
					stats.lockUntil(new Date(DateUtil.currentTimeMillis() + (complexity.getLoginAutolockTimeout() * 60L * 1000L)));
					db.pssUserStats.update(stats);
					HibernateContext.commit();
					throw new PssLoginException(ServerConnectionException.ConErr.TEMPORARY_PASSWORD_EXPIRED,
							"The temporary password assigned to you has expired. " + credentials);
				}
			}
		}
		// Second-factor validation runs only after all account checks pass. Only a
		// TWO_FACTOR_AUTHENTICATION_FAILED error is audited here, but every error commits before
		// being rethrown.
		try {
			twoFactorAuthenticationLogic().loginValidate(credentials, result);
			return result;
		} catch (PssLoginException e) {
			if (e.getConnectionError() == ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED) {
				logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
						AuditTemplateType.LOGIN_FAILED_BAD_2FA,
						AuditTemplateType.RTSP_LOGIN_FAILED_BAD_2FA, AuditTemplateType.CHANGE_PASSWORD_FAILED_BAD_2FA,
						AuditTemplateType.ROLE_ELEVATION_FAILED_BAD_2FA, credentials);
			}
			HibernateContext.commit();
			throw e;
		}
	}

	/**
	 * Picks one of the four templates by event type. An unexpected type logs an error and writes
	 * no audit entry.
	 */
	private void logPssUserValidationAudit(AuditEntryBuilder builder,
			LoginAuditEventType loginAuditEventType,
			AuditTemplateType loginAudit,
			AuditTemplateType rtspAudit,
			AuditTemplateType changePassword,
			AuditTemplateType roleElevation,
			AuthenticateCredentials param) {
		switch (loginAuditEventType) {
		case LOGIN:
			auditLogic().logAudit(builder, loginAudit, param);
			break;
		case RTSP_LOGIN:
			auditLogic().logAudit(builder, rtspAudit, param);
			break;
		case CHANGE_PASSWORD_FAILED:
			auditLogic().logAudit(builder, changePassword, param);
			break;
		case ROLE_ELEVATION_FAILED:
			auditLogic().logAudit(builder, roleElevation, param);
			break;
		default:
			LOG.error("Invalid login audit event type: %s", loginAuditEventType);
			break;
		}
	}
	@Override
	public PasswordValidationReport validatePasswordForCredentials(Credentials credentials,
			boolean skipMinPasswordAgeCheck, UiBundle.Accessor uiBundle) {
		try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
			// Null credentials give a null report rather than an exception.
			if (credentials != null) {
				PssUserOrGroup user = db.pssUsers.findUserByNameLocked(
						credentials.getUsername(), false);
				PssSubject subject = userAndGroupLogic.getSubject(user);
				PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
				return complexity.validate(user, null,
						credentials.getPassword(), skipMinPasswordAgeCheck, uiBundle);
			}

			return null;
		}
	}

	@Override
	public void userLoggingOff(AuditSession auditSession) {
		auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
				AuditTemplateType.LOGOFF, auditSession.getUsername());
	}

	/**
	 * This gets the application user defined for the service that logs audit
	 * events that are internal to the service process.
	 */
	public AuditUser getServiceProcessUser() {
		// The service user is cached after the first success. On LoginException the field stays
		// null, so the next call tries again.
		if (applicationUser == null) {
			try (PssHibernateThreadContext ctxt = getContext()) {
				DomainUser user = DomainUser.forApplicationUser();
				user = findOrCreateDomainUser(user);
				applicationUser = db.auditUsers.findOrCreate(null, user);
				ctxt.commit();
			} catch (LoginException e) {
				LOG.error(e, "Error logging in");
				return null;
			}
		}
		return applicationUser;
	}

	/**
	 * Looks up by username and domain and saves the given user only when none exists, so repeated
	 * calls reuse one row.
	 */
	private DomainUser findOrCreateDomainUser(DomainUser user) {
		DomainUser existingUser = db.domainUsers.find(
				user.getUsername(), user.domainname());
		if (existingUser != null) {
			return existingUser;
		}
		db.domainUsers.save(user);
		return user;
	}

	@Override
	public long getLatestDiscoverySequenceNumberSent() {
		return discovery.getLatestSequenceNumberSent();
	}

	@Override
	public TrustAnchorsManager getTrustAnchorManager(StoredCertificateType storedCertificateType) {
		return TrustAnchorsManager.createForType(this, listeners,
				new CaMetadataImporterFactory(this), storedCertificateType);
	}

	@Override
	public VmaLogic vmaLogic() {
		return new VmaLogic(this);
	}

	@Override
	public void addVdsSiteExport(VdsSiteExport siteExport, AuditSession auditSession) {
		assert auditSession != null;

		db.vdsSiteExports.add(siteExport);
		// Commit before notifying so listeners never see an export that is not yet stored.
		HibernateContext.commit();

		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	@Override
	public void vdsSiteExportInitiated(VdsSiteExport siteExport) throws IOException {
		VdsSiteExport dbExport = db.vdsSiteExports.getLocked(siteExport);
		if (dbExport == null) {
			throw new Error("Failed to find VdsSiteExport " + siteExport.getId());
		}
		dbExport.update(siteExport);
		HibernateContext.commit();

		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	@Override
	public void updateVdsSiteExport(VdsSiteExport siteExport) {
		ExportJob enabledExportJob = null;

		try (PssHibernateThreadContext ctxt = getContext()) {
			VdsSiteExport dbExport = db.vdsSiteExports.getLocked(siteExport);
			if (dbExport == null) {
				throw new Error("Failed to find VdsSiteExport " + siteExport.getId());
			}
			// Only the move of a footage upload from a non-end state into an end state can release
			// a stalled export job, and only when connecting to the server is enabled.
			if (settingsLogic.getSettings().getVdsConnectToServer()
					&& dbExport.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD
					&& !dbExport.getState().isEndState()
					&& siteExport.getState().isEndState()) {
				// we are about to end a footage upload so there could be
				// an ExportJob waiting for footage on a remote site;
				// re-queue it once the VdsSiteExport has been updated
				enabledExportJob = db.exportJobs.findStalledFootageUploadForVideo(dbExport.getVideoFile());
				if (enabledExportJob != null) {
					// The job is re-queued inside the same transaction as the export update so
					// both commit together.
					enabledExportJob.setState(ExportJob.ExportJobState.QUEUED);
				}
			}
			dbExport.update(siteExport);
			ctxt.commit();
		}

		// Listeners and the export logic are notified only after the context has committed and
		// closed.
		listeners.fireVdsSiteExportUpdated(siteExport);
		if (enabledExportJob != null) {
			exportLogic.exportJobModified(enabledExportJob);
		}
	}

	@Override
	public VdsSiteExport findVdsSiteExport(VdsSiteController site,
			String vaultExportSignature, String siteExportSignature) {
		VdsSiteExport export = db.vdsSiteExports.findVdsSiteExport(
				site == null ? null : site.getAccount(),
				vaultExportSignature, siteExportSignature);
		HibernateContext.commit();
		return export;
	}

	@Override
	public VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession,
			VdsSiteAccount siteAccount, boolean incremental) {
		try (PssHibernateThreadContext ctxt=getContext()) {
			// An existing pending metadata export for this account and incremental flag is reused
			// instead of starting a second one.
			VdsSiteExport siteExport = ctxt.db.vdsSiteExports.findPendingMetadata(siteAccount, incremental);
			if (siteExport == null) {
				LOG.info("Initiating metadata fetch from site %s", siteAccount.getIdentifier());
				siteExport = new VdsSiteExport(ExportProfileType.META_DATA_UPLOAD,
						auditSession.getUsername(), false);
				siteExport.setSite(siteAccount);
				siteExport.setIncremental(incremental);
				// siteExport is reassigned above, so the lambda needs this effectively final copy.
				VdsSiteExport newExport = siteExport;
				ctxt.db.vdsSiteExports.add(newExport);
				// The events and job start wait for the commit so they never refer to an export
				// that was rolled back.
				ctxt.onCommit(() -> {
					listeners.fireVdsSiteExportUpdated(newExport);
					vdsLogic.initiateNewVdsSiteExportJob(newExport, auditSession);
				});
			}
			ctxt.commit();
			return siteExport;
		}
	}

	@Override
	public VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry(VdsSiteExport export) {
		// An export with no site has no account to retry against.
		if (export.getSite() == null) {
			return null;
		}
		VdsSiteAccount siteAccount;
		// The account is found by basestation when the site has one, otherwise by the site id.
		if (export.getSite().getBasestation() != null) {
			siteAccount = db.vdsSiteAccounts.findForBasestation(export.getSite().getBasestation());
		} else {
			siteAccount = db.vdsSiteAccounts.find(export.getSite().getId());
		}
		HibernateContext.commit();
		return siteAccount;
	}


	@Override
	public VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession,
			VideoFile videoFile, boolean retryIfFailed,
			Incident autoFetchIfRequiredForIncident) throws FootageFetchException {
		// Footage already held locally, or with no site to route to, needs no export and gives
		// null.
		if (!videoFile.isContentLocal()
				// need to have a basestation to locate the site account
				&& videoFile.getSite() != null) {
			try (PssHibernateThreadContext ctxt=getContext()) {
				Basestation fsBasestation = videoFile.getSite();
				VdsSiteController siteController = vdsLogic.findRouteToBasestation(fsBasestation);
				if (siteController == null) {
					if (fsBasestation != null) {
						throw new FootageFetchException(String.format("There is no way to contact site %s where the video is stored",
								fsBasestation.getDisplayName()));
					} else {
						throw new FootageFetchException(String.format("There is no way to contact the site where the video is stored (filespace %d)",
								videoFile.getFileSpace().getId()));
					}
				}

				VdsSiteAccount siteAccount = siteController.getAccount();

				// When fetching on behalf of an incident and the account's auto-fetch mode
				// declines it, null is returned. This test runs before the disabled and deleted
				// checks, so such accounts give null there instead of an exception.
				if (autoFetchIfRequiredForIncident != null
						&& !siteAccount.computeAutoFetchFootageMode(
								settingsLogic.getSettings().getVdsAutoFetchFootage())
							.fetchIncidentFootage(autoFetchIfRequiredForIncident)) {
					// the site account does not expect us to fetch footage
					// on incident
					ctxt.commit();
					return null;
				}

				if (siteAccount.isDisabled()) {
					throw new FootageFetchException(String.format(
							"Account for site %s has been disabled", siteAccount.getName()));
				}
				if (siteAccount.isDeleted()) {
					throw new FootageFetchException(String.format(
							"Account for site %s has been deleted", siteAccount.getName()));
				}

				// reuse an existing valid footage upload for this video, if any
				VdsSiteExport siteExport = db.vdsSiteExports.findValidFootageUpload(videoFile);
				// An existing valid footage upload is always returned. With retryIfFailed, only a
				// failed, cancelled or cancelling one is asked to retry.
				if (siteExport != null) {
					if (retryIfFailed) {
						switch (siteExport.getState()) {
						case FAILED:
						case CANCELLED:
						case CANCELLING:
							vdsLogic.getSiteExportManager().getExportController(siteExport)
									.requestRetry(auditSession, siteAccount);
							break;
						default:
							break;
						}
					}
					ctxt.commit();
					return siteExport;
				}

				LOG.info("Retrieving footage for %s (%s->%s) from site %s",
						videoFile.getDevice(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(),
						siteAccount.getIdentifier());

				VdsSiteExport newExport = new VdsSiteExport(ExportProfileType.FOOTAGE_UPLOAD,
						auditSession.getUsername(), autoFetchIfRequiredForIncident != null);
				newExport.setSite(siteAccount);
				newExport.setVideoFile(videoFile);
				db.vdsSiteExports.add(newExport);
				// don't fire events until we have been committed
				ctxt.onCommit(() -> {
					listeners.fireVdsSiteExportUpdated(newExport);
					vdsLogic.initiateNewVdsSiteExportJob(newExport, auditSession);
				});
				ctxt.commit();
				return newExport;
			}
		} else {
			return null;
		}
	}

	@Override
	public Long getVdsSiteMetadataVersionWindowStart(VdsSiteAccount siteAccount) {
		VdsSiteReplicationStatus status = db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
		HibernateContext.commit();
		// Null when the site has no replication status yet.
		return status == null ? null : status.getLastMetadataImportLatestVersionNumber();
	}
}
