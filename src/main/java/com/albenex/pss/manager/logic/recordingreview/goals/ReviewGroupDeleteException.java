/*
 * Unchecked exception that carries a message describing why a review group delete failed.
 */
package com.albenex.pss.manager.logic.recordingreview.goals;

public class ReviewGroupDeleteException extends RuntimeException {

	private static final long serialVersionUID = 1122536477715920468L;

	public ReviewGroupDeleteException(String message) {
		super(message);
	}
}
