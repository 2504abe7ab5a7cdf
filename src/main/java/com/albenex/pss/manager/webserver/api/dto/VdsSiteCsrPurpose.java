/*
 * Lists the purposes a site certificate signing request can serve, each with a readable
 * description. It also records whether that purpose needs a predefined key specification.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum VdsSiteCsrPurpose {
	FOOTAGE_SIGNING_CA("footage signing CA"),
	DEVICE_VMA_CLIENT("device client certificate"),
	VMA_SIGNING("signing certificate"),;

	private final String description;

	private VdsSiteCsrPurpose(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean requiresPredefinedKeySpec() {
		// This switch has no default case, so adding a new constant without a matching case here
		// stops the code from compiling.
		return switch (this) {
			case VdsSiteCsrPurpose.FOOTAGE_SIGNING_CA -> true;
			case VdsSiteCsrPurpose.VMA_SIGNING -> true;
			case VdsSiteCsrPurpose.DEVICE_VMA_CLIENT -> false;
		};
	}
}
