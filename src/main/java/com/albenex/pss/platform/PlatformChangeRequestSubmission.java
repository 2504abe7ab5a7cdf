package com.albenex.pss.platform;

import java.io.Serializable;

/**
 * A signed platform change request as it is handed to a site, with a short tag naming what
 * submitted it (for example "vds-set-keys").
 */
public class PlatformChangeRequestSubmission implements Serializable {
	private static final long serialVersionUID = 1L;

	public PlatformChangeRequestEnvelope request;
	public String submissionContext;

	public PlatformChangeRequestSubmission() {
	}
}
