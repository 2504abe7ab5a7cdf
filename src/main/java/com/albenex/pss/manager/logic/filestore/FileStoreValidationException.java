package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;

/**
 * Thrown when a file store root fails a check; carries the validation result code.
 */
public class FileStoreValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ValidationResult.Result result;

	public FileStoreValidationException(ValidationResult.Result result, String message) {
		super(message);
		this.result = result;
	}

	public ValidationResult.Result getResult() {
		return result;
	}

	public ValidationResult toValidationResult() {
		return new ValidationResult(result, getMessage());
	}
}
