/*
 * Checked exception carrying only a message, for a review goal that cannot be created or updated.
 */
package com.albenex.pss.manager.logic.recordingreview.goals;

/**
 * Exception updating or creating review goal
 */
public class ReviewGoalUpdateException extends Exception {

	private static final long serialVersionUID = -178986285465381923L;

	public ReviewGoalUpdateException(final String message) {
		super(message);
	}

}
