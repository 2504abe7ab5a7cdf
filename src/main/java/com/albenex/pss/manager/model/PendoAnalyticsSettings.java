package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

import java.io.Serializable;
import java.util.Objects;

/**
 * Product usage analytics: whether they are on, whether the site administrator and each user
 * must agree first, and what users may see and change of their own enrolment. Stored as JSON in
 * the settings.
 */
public class PendoAnalyticsSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class PendoAnalyticsSettingsUserType extends JsonUserType<PendoAnalyticsSettings> {
		public PendoAnalyticsSettingsUserType() {
			super(PendoAnalyticsSettings.class);
		}
	}

	public boolean enabled;
	/** True if an administrator must agree for the site before analytics start. */
	public boolean adminAgreementRequired;
	/** True if each user must agree before their usage is sent. */
	public boolean userAgreementRequired;
	/** The agreement text shown to users; null for the standard one. */
	public String userAgreement;
	/** The enrolment given to new users. */
	public AnalyticsEnrolmentState userAnalyticsEnrolmentState = AnalyticsEnrolmentState.NotSpecified;
	public boolean userCanSeeAnalyticsEnrolmentState;
	public boolean userCanEditAnalyticsEnrolmentState;

	public PendoAnalyticsSettings() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PendoAnalyticsSettings that && enabled == that.enabled
				&& adminAgreementRequired == that.adminAgreementRequired && userAgreementRequired == that.userAgreementRequired
				&& Objects.equals(userAgreement, that.userAgreement)
				&& userAnalyticsEnrolmentState == that.userAnalyticsEnrolmentState
				&& userCanSeeAnalyticsEnrolmentState == that.userCanSeeAnalyticsEnrolmentState
				&& userCanEditAnalyticsEnrolmentState == that.userCanEditAnalyticsEnrolmentState;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, adminAgreementRequired, userAgreementRequired, userAnalyticsEnrolmentState);
	}
}
