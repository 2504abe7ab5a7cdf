package com.albenex.pss.manager.model.pendoanalytics;

/**
 * Whether a user (or the site) takes part in product usage analytics.
 */
public enum AnalyticsEnrolmentState {
	/** Not chosen yet. */
	NotSpecified,
	/** Agreed to take part. */
	OptedIn,
	/** Declined. */
	OptedOut;

	/** True if usage may be sent: only once the user has agreed. */
	public boolean canGatherData() {
		return this == OptedIn;
	}
}
