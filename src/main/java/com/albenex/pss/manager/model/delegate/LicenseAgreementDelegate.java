package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.db.dao.PssUserStatsDao;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.util.Log;

import java.util.Date;

/**
 * The user agreement step of a login: when the settings require the user agreement, a user who
 * has not logged in since the agreement last changed must confirm it. Administrators may log in
 * without confirming, which is audited. After a successful login the user's login statistics are
 * updated, which also records that the current agreement was seen.
 */
public class LicenseAgreementDelegate {

	private static final Log LOG = Log.makeLog();

	/** What the checks log and update with, from the login's own database context. */
	public record LicenseLoggingParams(AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslations,
			PssUserStatsDao pssUserStats, AuditSession auditSession) {
	}

	private final Logic logic;
	private final PssServerListenerSet listeners;

	public LicenseAgreementDelegate(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.listeners = listeners;
	}

	/**
	 * True if a user whose previous login was at lastLoginDate has not yet seen the agreement that
	 * last changed at lastAgreementChange: never logged in, or last logged in before the change.
	 */
	public static boolean hasntAcceptedTheMostRecentAgreement(Date lastLoginDate, Date lastAgreementChange) {
		if (lastLoginDate == null)
			return true;
		return lastAgreementChange != null && lastLoginDate.before(lastAgreementChange);
	}

	/**
	 * Checks the user agreement for the user of the session and returns the user's statistics,
	 * still holding the previous login. Throws ACCOUNT_NOT_ACCEPTED_AGREEMENT if the user must
	 * confirm the agreement and has not.
	 */
	public PssUserStats checkLicenseAgreement(LicenseLoggingParams params, PssSubject subject, boolean userAgreementConfirmed)
			throws PssLoginException {
		PssUserOrGroup user = userOf(params.auditSession());
		PssUserStats stats = params.pssUserStats().getOrCreate(user);
		if (logic.getSettings().getRequireUserAgreement()
				&& hasntAcceptedTheMostRecentAgreement(stats.getLastLoginDate(), logic.getSettings().getLastUserAgreementChange())) {
			if (userAgreementConfirmed) {
				logic.auditLogic().logAudit(AuditEntryBuilder.create(params.auditSession()), AuditTemplateType.AGREEMENT_CONFIRMED);
			} else if (subject != null && subject.isAdmin()) {
				logic.auditLogic().logAudit(AuditEntryBuilder.create(params.auditSession()), AuditTemplateType.AGREEMENT_BYPASSED);
			} else {
				LOG.info("Login of %s refused until the user agreement is accepted", user == null ? "?" : user.getUsername());
				throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NOT_ACCEPTED_AGREEMENT,
						"User has not accepted the user agreement: " + (user == null ? "?" : user.getUsername()));
			}
		}
		return stats;
	}

	/** Records the login in the user's statistics. */
	public void updateLoginStats(PssUserStatsDao pssUserStats, AuditSession auditSession, PssUserStats stats) {
		updateLoginStats(logic, pssUserStats, auditSession, stats);
	}

	/**
	 * Records the login in the user's statistics: the login date moves on, so the previous login
	 * becomes the one the next agreement check compares with.
	 */
	public static void updateLoginStats(Logic logic, PssUserStatsDao pssUserStats, AuditSession auditSession, PssUserStats stats) {
		if (stats == null)
			return;
		stats.updateLoginDate();
		pssUserStats.saveStats(stats);
	}

	/** {@link #checkLicenseAgreement} followed by {@link #updateLoginStats}, for logins with no further checks. */
	public PssUserStats checkLicenseAgreementAndUpdateLoginStats(LicenseLoggingParams params, PssSubject subject,
			boolean userAgreementConfirmed) throws PssLoginException {
		PssUserStats stats = checkLicenseAgreement(params, subject, userAgreementConfirmed);
		updateLoginStats(params.pssUserStats(), params.auditSession(), stats);
		return stats;
	}

	private static PssUserOrGroup userOf(AuditSession auditSession) {
		AuditUser auditUser = auditSession == null ? null : auditSession.getUser();
		return auditUser == null ? null : auditUser.getPssUser();
	}
}
