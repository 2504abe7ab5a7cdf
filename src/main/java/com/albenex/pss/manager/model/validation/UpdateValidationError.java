package com.albenex.pss.manager.model.validation;

import java.io.Serializable;

/**
 * One problem found while validating an update: a code callers can test and the message shown to the user.
 * Only the code the callers test is known (NO_LIVE_FOOTAGE: a file space update leaving no live footage,
 * which does not block the update); INVALID_VALUE stands for any other rejected value.
 */
public class UpdateValidationError implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ValidationErrorCode {
		INVALID_VALUE,
		NO_LIVE_FOOTAGE
	}

	public final ValidationErrorCode code;
	public final String error;

	public UpdateValidationError(ValidationErrorCode code, String error) {
		this.code = code;
		this.error = error;
	}

	@Override
	public String toString() {
		return code + ": " + error;
	}
}
