package com.albenex.pss.manager.model.users.passwords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of checking a new password against the password rules: the rules it breaks, as
 * texts for the user, in the order they were checked. A report with no broken rules is a success.
 */
public class PasswordValidationReport {

	private final List<String> failures = new ArrayList<>();

	public PasswordValidationReport() {
	}

	/** Records a broken rule. */
	public void addFailure(String message) {
		failures.add(message);
	}

	public boolean isSuccessful() {
		return failures.isEmpty();
	}

	/** The broken rules. */
	public List<String> getFailures() {
		return Collections.unmodifiableList(failures);
	}

	/** The broken rules joined into one text, or null if the password is acceptable. */
	public String getErrorMessage() {
		return failures.isEmpty() ? null : String.join(" ", failures);
	}

	@Override
	public String toString() {
		return isSuccessful() ? "OK" : getErrorMessage();
	}
}
