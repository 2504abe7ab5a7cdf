package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * The connection to the AI redaction service: whether it is on, where it is, the tenant and
 * project group to use, and the API key (stored encrypted). Filled from the init settings at
 * start up; stored as JSON in the settings.
 */
public class AiRedactionSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Binds the settings to a JSON column. */
	public static class AiRedactionSettingsUserType extends JsonUserType<AiRedactionSettings> {
		public AiRedactionSettingsUserType() {
			super(AiRedactionSettings.class);
		}
	}

	public boolean aiRedactionEnabled;
	/** Encrypted. */
	public String apiKey;
	public String tenantId;
	public String baseUrlCalipsaService;
	public String projectGroupName;

	public AiRedactionSettings() {
	}

	/** AI redaction off, with nothing configured. */
	public static AiRedactionSettings getDefault() {
		return new AiRedactionSettings();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AiRedactionSettings that && aiRedactionEnabled == that.aiRedactionEnabled
				&& Objects.equals(apiKey, that.apiKey) && Objects.equals(tenantId, that.tenantId)
				&& Objects.equals(baseUrlCalipsaService, that.baseUrlCalipsaService)
				&& Objects.equals(projectGroupName, that.projectGroupName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(aiRedactionEnabled, tenantId, baseUrlCalipsaService, projectGroupName);
	}
}
