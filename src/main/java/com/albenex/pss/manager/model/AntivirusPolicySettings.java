/*
 * Holds the OPSWAT antivirus policy: an on/off flag, API URL and key, a maximum scan size and
 * separate scan modes for media and non-media files. getDefault builds a disabled starting policy,
 * and fromAdto builds one from the API transfer object, encrypting the key on the way in. equals
 * and hashCode cover all six fields. The nested user type ties the class to JsonUserType.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.opswat.AntivirusScanMode;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.AntivirusPolicySettingsAdto;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class AntivirusPolicySettings implements Serializable {
	private static final long serialVersionUID = -3385203434008784802L;

	/**
	 * Its public no-arg constructor hands the generic JsonUserType base the class token it needs,
	 * so the type can be created reflectively.
	 */
	public static class AntivirusPolicySettingsUserType extends JsonUserType<AntivirusPolicySettings> {
		public AntivirusPolicySettingsUserType() {
			super(AntivirusPolicySettings.class);
		}
	}

	public boolean opswatEnabled;
	public String opswatApiUrl;

	@JsonRedact
	public String opswatApiKey;
	public long opswatScanMaxSize;
	public AntivirusScanMode opswatScanModeMedia;
	public AntivirusScanMode opswatScanModeNonMedia;

	/**
	 * Starts disabled with an empty, unencrypted key and a 250_000_000 size limit. Media and
	 * non-media get different scan modes, and the URL is whatever the caller passes.
	 */
	public static AntivirusPolicySettings getDefault(String defaultOpswatApiUrl) {
		var policy = new AntivirusPolicySettings();
		policy.opswatEnabled = false;
		policy.opswatApiUrl = defaultOpswatApiUrl;
		policy.opswatApiKey = "";
		policy.opswatScanMaxSize = 250_000_000;
		policy.opswatScanModeMedia = AntivirusScanMode.SCAN_SMALL_FAIL_LARGE;
		policy.opswatScanModeNonMedia = AntivirusScanMode.SCAN_SMALL_PASS_LARGE;
		return policy;
	}

	/**
	 * The literal "-(noChange)-" leaves opswatApiKey unset, so it stays null in the returned
	 * object. Any other value goes through keyEncryptor.encrypt, whose exceptions propagate to the
	 * caller.
	 */
	public static AntivirusPolicySettings fromAdto(KeyEncryptor keyEncryptor, AntivirusPolicySettingsAdto adto) throws ScrambleKeyMissingException,
		EncryptionFailureException {
		var antivirusSettings = new AntivirusPolicySettings();
		antivirusSettings.opswatEnabled = adto.opswatEnabled;
		antivirusSettings.opswatApiUrl = adto.opswatApiUrl;
		antivirusSettings.opswatScanMaxSize = adto.opswatScanMaxSize;
		antivirusSettings.opswatScanModeMedia = adto.opswatScanModeMedia;
		antivirusSettings.opswatScanModeNonMedia = adto.opswatScanModeNonMedia;
		if (!StringUtil.areEqual(adto.opswatApiKey, "-(noChange)-")) {
			antivirusSettings.opswatApiKey = keyEncryptor.encrypt(adto.opswatApiKey);
		}

		return antivirusSettings;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof AntivirusPolicySettings)) {
			return false;
		}

		AntivirusPolicySettings settingsObj = (AntivirusPolicySettings) obj;
		// Strings go through StringUtil.areEqual, enums are compared by identity and primitives
		// with ==. Because the type test is instanceof, a subclass instance can compare equal.
		return settingsObj.opswatEnabled == opswatEnabled &&
			StringUtil.areEqual(settingsObj.opswatApiUrl, opswatApiUrl) &&
			StringUtil.areEqual(settingsObj.opswatApiKey, opswatApiKey) &&
			settingsObj.opswatScanMaxSize == opswatScanMaxSize &&
			settingsObj.opswatScanModeMedia == opswatScanModeMedia &&
			settingsObj.opswatScanModeNonMedia == opswatScanModeNonMedia;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares; a field added to one must be added to
		// the other to keep them in step.
		return Objects.hash(opswatEnabled, opswatApiUrl, opswatApiKey, opswatScanMaxSize, opswatScanModeMedia, opswatScanModeNonMedia);
	}
}
