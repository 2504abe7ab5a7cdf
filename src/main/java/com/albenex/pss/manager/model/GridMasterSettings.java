/*
 * Grid settings value stored as JSON through the nested Hibernate user type. getDefault builds
 * starting settings that differ only in legacy worker support and CSP between the upgrade and
 * non-upgrade cases. calculateCsp and getPassword derive the values that readers get from the
 * stored fields. equals and hashCode compare two settings objects field by field over the same
 * nine fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class GridMasterSettings implements Serializable {

	/**
	 * Passes the class token to JsonUserType so that columns of this type convert to and from
	 * GridMasterSettings.
	 */
	public static class GridMasterSettingsUserType extends JsonUserType<GridMasterSettings> {

		public GridMasterSettingsUserType() {
			super(GridMasterSettings.class);
		}

	}

	public static final String DEFAULT_GRID_CSP = "*";
	public static final String DEFAULT_ADDITIONAL_ACCEPT_ADDRESSES = "0.0.0.0/0";

	private static final long serialVersionUID = 7161252086911492179L;

	public boolean enabled;
	public String gridUrl;
	@JsonRedact
	public String password;
	public boolean enableLegacyWorkers;
	public String csp;
	public String workerDatabaseHost;
	public String databaseAcceptAddresses;
	/**
	 * The field initializer makes this true for any instance created with new; getDefault sets it
	 * again explicitly.
	 */
	public boolean awaitActiveRestart = true;
	public boolean newSettings;

	public static GridMasterSettings getDefault(boolean forUpgrade) {
		GridMasterSettings settings = new GridMasterSettings();
		settings.enabled = false;
		settings.password = null;
		// An upgrade keeps legacy workers and the wildcard CSP; otherwise legacy workers are off
		// and the CSP is empty. gridUrl, workerDatabaseHost and databaseAcceptAddresses stay null
		// in both cases.
		settings.enableLegacyWorkers = forUpgrade;
		settings.newSettings = true;
		settings.csp = forUpgrade ? DEFAULT_GRID_CSP : "";
		settings.awaitActiveRestart = true;
		return settings;
	}

	/**
	 * Compares every field; nulls and strings are compared through StringUtil.areEqual. hashCode
	 * covers the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GridMasterSettings)) {
			return false;
		}

		GridMasterSettings settingsObj = (GridMasterSettings) obj;

		return settingsObj.enabled == enabled && StringUtil.areEqual(settingsObj.gridUrl, gridUrl)
				&& StringUtil.areEqual(settingsObj.password, password) && settingsObj.enableLegacyWorkers == enableLegacyWorkers
				&& settingsObj.newSettings == newSettings && StringUtil.areEqual(settingsObj.csp, csp)
				&& StringUtil.areEqual(settingsObj.workerDatabaseHost, workerDatabaseHost)
				&& StringUtil.areEqual(settingsObj.databaseAcceptAddresses, databaseAcceptAddresses)
				&& settingsObj.awaitActiveRestart == awaitActiveRestart;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, gridUrl, password, enableLegacyWorkers, newSettings, csp, workerDatabaseHost,
				databaseAcceptAddresses, awaitActiveRestart);
	}

	public String calculateCsp() {
		// Disabled settings yield null whatever csp holds; for example, enabled false with csp "*"
		// gives null.
		return enabled ? csp : null;
	}

	public String getPassword() {
		// Falls back to a fixed built-in string when no password is stored; equals and hashCode
		// use the raw field, not this value.
		return StringUtil.defaultIfEmpty(password, "<default-grid-password>");
	}

}
