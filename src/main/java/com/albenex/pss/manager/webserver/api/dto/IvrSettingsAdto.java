/*
 * Holds the general IVR settings as an API object, and the same class is stored as the settings of
 * the IVR config in Settings. The constructor copies twelve stored fields and adds two
 * request-specific values, fromSettingsFile and errors. Those two are excluded from equals and can
 * be nulled again through clearNonPersistentFields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.List;

public class IvrSettingsAdto extends BaseSettingsAdto implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RecordingMode {
		AUTO, MANUAL, ALWAYS
	}

	public enum ConfigType {
		VBPATROL, CCPATROL_MANUAL, CCPATROL_VAULT
	}

	/**
	 * The Settings constructor does not copy id from the stored settings, so a constructed object
	 * keeps 0 here while equals still compares id.
	 */
	public int id = 0;
	public String name;
	public boolean stickyLogin;
	public boolean gps;
	public RecordingMode recordingMode;
	public String jsonOverrides;
	public UserNameAdto defaultUser;
	public String defaultView;
	public List<String> loginOptionsIps;
	public Integer shutdownIgnitionOffMins;
	public Integer shutdownLowVoltage;
	public ConfigType configType;
	public String ccVaultConfig;
	/**
	 * Boxed so that clearNonPersistentFields can reset it to null.
	 */
	public Boolean fromSettingsFile;
	public List<String> errors;

	public IvrSettingsAdto() {}

	public IvrSettingsAdto(Settings s, boolean readOnly, boolean fromSettingsFile, List<String> errors) {
		super(s, readOnly);

		// Reads the stored settings object directly; the list and user references below are shared
		// with it, not copied.
		IvrSettingsAdto ivrSettings = s.getIvrConfig().settings;
		this.name = ivrSettings.name;
		this.stickyLogin = ivrSettings.stickyLogin;
		this.gps = ivrSettings.gps;
		this.recordingMode = ivrSettings.recordingMode;
		this.jsonOverrides = ivrSettings.jsonOverrides;
		this.defaultUser = ivrSettings.defaultUser;
		this.defaultView = ivrSettings.defaultView;
		this.loginOptionsIps = ivrSettings.loginOptionsIps;
		this.shutdownLowVoltage = ivrSettings.shutdownLowVoltage;
		this.shutdownIgnitionOffMins = ivrSettings.shutdownIgnitionOffMins;
		this.configType = ivrSettings.configType;
		this.ccVaultConfig = ivrSettings.ccVaultConfig;
		// These two come from the caller, not from the stored settings.
		this.fromSettingsFile = fromSettingsFile;
		this.errors = errors;
	}

	/**
	 * Does not compare the fromSettingsFile or errors fields.
	 *
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IvrSettingsAdto other = (IvrSettingsAdto) obj;
		// Compares the thirteen remaining fields. Lists, the default user and boxed values go
		// through ObjectUtil, strings through StringUtil, and enums and booleans through ==.
		return NumberUtil.areEqual(this.id, other.id) && StringUtil.areEqual(this.name, other.name) && this.stickyLogin == other.stickyLogin
				&& this.gps == other.gps && this.recordingMode == other.recordingMode
				&& StringUtil.areEqual(this.jsonOverrides, other.jsonOverrides)
				&& ObjectUtil.areEqual(this.defaultUser, other.defaultUser) && StringUtil.areEqual(this.defaultView, other.defaultView)
				&& ObjectUtil.areEqual(loginOptionsIps, other.loginOptionsIps)
				&& ObjectUtil.areEqual(this.shutdownIgnitionOffMins, other.shutdownIgnitionOffMins)
				&& ObjectUtil.areEqual(this.shutdownLowVoltage, other.shutdownLowVoltage)
				&& ObjectUtil.areEqual(this.configType, other.configType)
				&& ObjectUtil.areEqual(this.ccVaultConfig, other.ccVaultConfig);

	}

	/**
	 * Resets to null the two fields that equals ignores; the other fields are left unchanged.
	 */
	public void clearNonPersistentFields() {
		this.fromSettingsFile = null;
		this.errors = null;
	}

}
