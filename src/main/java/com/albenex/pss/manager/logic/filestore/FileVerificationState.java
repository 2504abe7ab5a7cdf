package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.Digest;

import java.io.Serializable;

/**
 * The state of a stored file's verification: in progress, success, failed, or unavailable (the
 * check could not be run), with a message for the audit log and the user.
 */
public class FileVerificationState implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum VerificationState {
		IN_PROGRESS,
		SUCCESS,
		FAILED,
		UNAVAILABLE
	}

	public final VerificationState state;
	public final String message;

	public FileVerificationState(VerificationState state, String message) {
		this.state = state;
		this.message = message;
	}

	public static FileVerificationState inProgress() {
		return new FileVerificationState(VerificationState.IN_PROGRESS, null);
	}

	public static FileVerificationState success(Digest digest) {
		return new FileVerificationState(VerificationState.SUCCESS, String.valueOf(digest));
	}

	public static FileVerificationState success(String message) {
		return new FileVerificationState(VerificationState.SUCCESS, message);
	}

	/**
	 * Success for a multi-file video, naming the number of asset files checked.
	 */
	public static FileVerificationState successMultiFile(int assetCount) {
		return new FileVerificationState(VerificationState.SUCCESS, assetCount + " files verified");
	}

	public static FileVerificationState failed(String message) {
		return new FileVerificationState(VerificationState.FAILED, message);
	}

	public static FileVerificationState unavailable(String message) {
		return new FileVerificationState(VerificationState.UNAVAILABLE, message);
	}

	public VerificationState getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return state + (message == null ? "" : ": " + message);
	}
}
