/*
 * Checked exception carrying only a message, for a review goal that cannot be deleted.
 */
package com.albenex.pss.manager.logic.recordingreview.goals;

/**
 * Exception deleting review goal
 */
public class ReviewGoalDeleteException extends Exception {

	private static final long serialVersionUID = 820353645187528883L;

	public ReviewGoalDeleteException(String message) {
		super(message);
	}
}
