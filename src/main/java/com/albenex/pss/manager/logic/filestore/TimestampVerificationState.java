/*
 * Immutable, serializable pair of a verification state and an optional string. It is built through
 * four static factories, each of which fixes the state and decides what the string holds: nothing
 * while the check is in progress, the generation time on success, the failure code on failure, or
 * a message when the check is unavailable.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.Serializable;

/**
 * The state of a trusted timestamp check of a stored file. The code is a failure code such as
 * NO_DIGEST_MATCH, or the timestamp's generation time on success.
 */
public class TimestampVerificationState implements Serializable {

	private static final long serialVersionUID = 1L;

	public final FileVerificationState.VerificationState verificationState;
	public final String code;

	public TimestampVerificationState(FileVerificationState.VerificationState verificationState, String code) {
		this.verificationState = verificationState;
		this.code = code;
	}

	public static TimestampVerificationState inProgress() {
		return new TimestampVerificationState(FileVerificationState.VerificationState.IN_PROGRESS, null);
	}

	public static TimestampVerificationState success(String generationTime) {
		return new TimestampVerificationState(FileVerificationState.VerificationState.SUCCESS, generationTime);
	}

	public static TimestampVerificationState failed(String code) {
		return new TimestampVerificationState(FileVerificationState.VerificationState.FAILED, code);
	}

	/**
	 * Unlike the other factories, this one stores free text rather than a code, yet callers still
	 * read it through getCode.
	 */
	public static TimestampVerificationState unavailable(String message) {
		return new TimestampVerificationState(FileVerificationState.VerificationState.UNAVAILABLE, message);
	}

	public FileVerificationState.VerificationState getVerificationState() {
		return verificationState;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		// The separator and the code are appended only when a code is set, so a state from
		// inProgress() prints as the state alone.
		return verificationState + (code == null ? "" : ": " + code);
	}
}
