package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * The settings of API key bearer authentication: whether bearer tokens are accepted, the endpoint that checks
 * them, and the roles (by id) that each token scope grants. Kept as JSON in one settings column.
 */
@EqualsAndHashCode
public class ApiKeySettings implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class ApiKeySettingsUserType extends JsonUserType<ApiKeySettings> {
		public ApiKeySettingsUserType() {
			super(ApiKeySettings.class);
		}
	}

	public boolean bearerAuthenticationEnabled;
	public String tokenIntrospectionEndpoint;
	public Map<String, List<Long>> scopeMappings = new LinkedHashMap<>();
}
