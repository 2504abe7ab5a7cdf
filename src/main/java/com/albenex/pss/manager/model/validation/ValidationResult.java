/*
 * Carries the outcome of a validation check as a Result code plus an optional free-text message,
 * and is serializable. Callers build it with success() or the constructor, then branch on
 * isSuccess/isFail or on the Result's isBadPath/isBadPermissions groupings. Equality and hashing
 * compare both the code and the message.
 */
package com.albenex.pss.manager.model.validation;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class ValidationResult implements Serializable {
	private static final long serialVersionUID = -4409457452801779470L;

	public enum Result {
		OK,
		UPGRADE_REQUIRED,
		ERR_NO_DIR,
		ERR_CANNOT_CREATE_DIR,
		ERR_ROOT_NOT_DIR,
		ERR_DIR_IS_ROOT,
		ERR_NO_MARKER,
		ERR_MARKER_BELONGS_TO_ANOTHER_BASESTATION,
		ERR_CANNOT_WRITE,
		ERR_CANNOT_DELETE,
		ERR_CANNOT_CREATE_MARKER,
		ERR_FILESPACE_MISSING,
		NO_FILESPACE_IN_CATEGORY,
		ERR_CANNOT_START_DRIVER,
		ERR_ACCESSING,
		ERR_CANNOT_CLEANUP,
		ERR_WRONG_KEY;

		/**
		 * True only for the three path-shape errors. ERR_CANNOT_CREATE_DIR counts as a permissions
		 * problem instead, and OK or any other code gives false.
		 */
		public boolean isBadPath() {
			return (this == ERR_NO_DIR
					|| this == ERR_ROOT_NOT_DIR
					|| this == ERR_DIR_IS_ROOT);
		}

		public boolean isBadPermissions() {
			return (this == ERR_CANNOT_CREATE_DIR
					|| this == ERR_CANNOT_WRITE
					|| this == ERR_CANNOT_DELETE
					|| this == ERR_CANNOT_CREATE_MARKER);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// DATA
	//
	// ////////////////////////////////////////////////////////////////////

	private final Result result;
	private final String resultMessage;

	// /////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTION
	//
	// /////////////////////////////////////////////////////////////////////

	public static ValidationResult success() {
		// Success carries no message, so getResultMessage returns null for it.
		return new ValidationResult(Result.OK, null);
	}

	public ValidationResult(Result result, String resultMessage) {
		this.result = result;
		this.resultMessage = resultMessage;
	}

	// /////////////////////////////////////////////////////////////////////
	//
	// ACCESSORS
	//
	// /////////////////////////////////////////////////////////////////////

	public Result getResult() {
		return result;
	}

	public boolean isSuccess() {
		return result == Result.OK;
	}

	/**
	 * Any non-OK code counts as failure, including UPGRADE_REQUIRED and a null result passed to
	 * the constructor.
	 */
	public boolean isFail() {
		return result != Result.OK;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	@Override
	public String toString() {
		return String.format("ValidationResult: %s (message='%s')",
				result,
				StringUtil.defaultIfEmpty(resultMessage, ""));
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ValidationResult that) {
			// Two failures with the same code but different messages are unequal. hashCode hashes
			// the same two fields, so equal objects hash alike.
			return this.result == that.result && Objects.equals(this.resultMessage, that.resultMessage);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(result, resultMessage);
	}
}
