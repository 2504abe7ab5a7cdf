package com.albenex.pss.manager.model.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a validated update (settings, file spaces ...): the result and the validation errors found,
 * first one first. An error fails the report; the caller decides whether a given error code still lets the
 * update go on.
 */
public class UpdateReport {

	public enum UpdateResult {
		OK,
		FAILED
	}

	public UpdateResult result = UpdateResult.OK;
	public final List<UpdateValidationError> errors = new ArrayList<>();

	public void addError(UpdateValidationError error) {
		errors.add(error);
		result = UpdateResult.FAILED;
	}

	public void addError(UpdateValidationError.ValidationErrorCode code, String error) {
		addError(new UpdateValidationError(code, error));
	}

	public boolean isOk() {
		return result == UpdateResult.OK && errors.isEmpty();
	}

	public boolean canContinue() {
		return result != UpdateResult.FAILED;
	}

	public UpdateValidationError getFirstError() {
		return errors.isEmpty() ? null : errors.get(0);
	}

	public List<UpdateValidationError> getErrors() {
		return errors;
	}
}
