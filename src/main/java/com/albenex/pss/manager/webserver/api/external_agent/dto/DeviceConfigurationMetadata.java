/*
 * Builds a compact record of the configuration a device has been given: the selected device and
 * Wi-Fi profiles, several short hashes, and flags and values such as allocation, burn-in,
 * companion app and time zone settings. The large constructor starts from an empty object and
 * fills each field only from a non-null input. Only alloc, the profiles' def flags and the time
 * zone are carried over from existingMetadata. Hashes come from makeHash, and getTimeZoneSource
 * turns the stored ordinal back into an enum value.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.TimeZoneCdto.TimeZoneSource;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.logic.device.CompanionAppDeviceInfo;
import com.albenex.pss.manager.logic.device.DevagentConfigurationHolder;
import com.albenex.pss.manager.logic.device.GlobalDeviceProfile;
import com.albenex.pss.manager.logic.device.UnassignedDeviceProfileHash;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class DeviceConfigurationMetadata {

	public DeviceProfileSelectionMetadata devProfile; // null if transient profile assigned
	public DeviceProfileSelectionMetadata wifiProfile; // null if transient profile assigned
	
	@JsonRedact
	public String ush; // user SSIDS hash

	public String siph; // static ip address configuration hash
	
	public String ach; // device agent configuration hash
	public Integer achf; // device agent configuration flag

	public WifiDownloadPolicyMetadata download;
	
	public Integer uph; // unassigned profile hash

	public Boolean breq; // burnin request flag

	public Integer duch; // device UI schema compatibility hash

	public String alloc; // allocation string
	
	public Integer bf; // burn-in format signature

	public String cpm; // companion app permissions

	public String cfh; // companion app configuration hash

	public Long cacut; // companion app configuration updated at (epoch seconds)

	public Long ekid; // companion app estate key entity id

	public Boolean dopm; // device operator pairing mutex

	public Instant asts; // affinity start time

	public Boolean hap; // holster aware pool

	public Boolean bim; // book marks are photos

	public String tz; // time zone

	public Integer tzu; // ordinal of the time zone source

	public String dspd;

	public Integer gdph; // global device profile hash
	
	@JsonRedact
	public String apns;

	/**
	 * Highest valid ordinal for tzu; getTimeZoneSource treats anything outside zero to this value
	 * as SYSTEM.
	 */
	private static final int MAX_TIME_ZONE_SOURCE_ORDINAL = TimeZoneSource.values().length - 1;
	
	public DeviceConfigurationMetadata() {
	}

	/**
	 * Fields whose input is null stay null rather than being copied from existingMetadata.
	 * Whenever newDeviceProfile is non-null, deviceProfileConfiguration must be non-null too,
	 * because that branch always dereferences it.
	 */
	public DeviceConfigurationMetadata(
			DeviceConfigurationMetadata existingMetadata,
			boolean preservePropertiesRelatedToAllocation,
			boolean enforceAssignmentProperties,
			DeviceProfileCdto newDeviceProfile,
			Boolean newDeviceProfileDefault,
			GlobalDeviceProfile newGlobalProfile,
			WifiProfileCdto newWifiProfile,
			Boolean newWifiProfileDefault,
			List<WifiNetworkWithStaticIpCdto> userSsids,
			DevagentConfigurationHolder agentConfig,
			BurninTextFormat burninTextFormat,
			StaticIpAddressConfigCdto deviceStaticIpAddressConfig,
			WifiDownloadPolicyMetadata newDownloadPolicy,
			UiModel.DeviceUiSchemaInfo newUiSchemaInfo, String newAllocation, 
			CompanionAppDeviceInfo newCompanionAppInfo,
			AssignDevicePairingInfoCdto devicePairingInfo,
			TimeZoneCdto timeZone,
			UnassignedDeviceProfileHash unassignedProfileHash,
			Instant affinityStartTime,
			DeviceProfileConfiguration deviceProfileConfiguration,
			List<ApnAdto> apns) {
		// The old allocation is kept only when asked, and a non-null newAllocation further down
		// still replaces it.
		if (existingMetadata != null && preservePropertiesRelatedToAllocation) {
			alloc = existingMetadata.alloc;
		}
		if (newDeviceProfile != null) {
			if (newDeviceProfile.isTransient) {
				devProfile = null;
			} else {
				devProfile = new DeviceProfileSelectionMetadata();
				devProfile.uuid = newDeviceProfile.uuid;
				devProfile.ver = newDeviceProfile.globalVersion;
				// The default flag falls back to the old selection's flag, then to false; for
				// example, a null newDeviceProfileDefault with an existing def of true keeps true.
				devProfile.def = newDeviceProfileDefault != null ? newDeviceProfileDefault : existingMetadata != null && existingMetadata.devProfile != null ? existingMetadata.devProfile.def : false;
			}
			if (enforceAssignmentProperties) {
				breq = deviceProfileConfiguration.isBurninDateTime();
			}
			duch = newUiSchemaInfo == null ? null : newUiSchemaInfo.compatibilityHash;
			// hap and bim are only ever set to true, so when the option is off they stay null
			// rather than false.
			if (deviceProfileConfiguration.vb400 != null && deviceProfileConfiguration.vb400.yaHolsterAwarePool) {
				hap = true;
			}
			PssxDeviceProfileConfiguration pssx = deviceProfileConfiguration.getPssxConfiguration();
			if (pssx != null && pssx.bookmarksArePhotos) {
				bim = true;
			}
		}
		if (newWifiProfile != null) {
			if (newWifiProfile.isTransient) {
				wifiProfile = null;
			} else {
				wifiProfile = new DeviceProfileSelectionMetadata();
				wifiProfile.uuid = newWifiProfile.uuid;
				wifiProfile.ver = newWifiProfile.globalVersion;
				wifiProfile.def = newWifiProfileDefault != null ? newWifiProfileDefault : existingMetadata != null && existingMetadata.wifiProfile != null ? existingMetadata.wifiProfile.def : false;				
			}
			// After a new Wi-Fi profile, these hashes are left null unless their inputs, handled
			// below, are supplied.
			ush = null;
			siph = null;
			ach = null;
			achf = null;
		}
		if (newGlobalProfile != null) {
			gdph = newGlobalProfile.hash;
		}
		if (unassignedProfileHash != null) {
			uph = unassignedProfileHash.hash;
		}
		if (userSsids != null) {
			ush = makeHash(userSsids);
		}
		if (deviceStaticIpAddressConfig != null) {
			siph = makeHash(deviceStaticIpAddressConfig);
		}
		if (agentConfig != null) {
			achf = agentConfig.getDeviceAgentFlag();
			ach = agentConfig.getAgentHash();
		}
		if (burninTextFormat != null) {
			bf = burninTextFormat.getSignature();
		}
		if (newDownloadPolicy != null) {
			// An empty policy is stored as null rather than as an empty object.
			download = newDownloadPolicy.isEmpty() ? null : newDownloadPolicy;
		}
		if (newAllocation != null) {
			alloc = StringUtil.defaultIfEmpty(newAllocation, null);
		}
		if (newCompanionAppInfo != null) {
			cpm = newCompanionAppInfo.permissions;
			// The config hash, update time and estate key are recorded only for an enabled
			// companion app, while permissions are recorded either way. cacut keeps whole epoch
			// seconds, so an update 1.9 seconds after the epoch gives 1.
			if (newCompanionAppInfo.enabled) {
				cfh = newCompanionAppInfo.configHash;
				cacut =	newCompanionAppInfo.configUpdateTime == null ? null : newCompanionAppInfo.configUpdateTime.getEpochSecond();
				ekid = newCompanionAppInfo.estateKeyEntityId;
			}
		}
		if (devicePairingInfo != null) {
			// dopm is either true or null, never false.
			dopm = devicePairingInfo != null && devicePairingInfo.hasOperatorPairingMutex ? true : null;
		}
		// Like breq, asts is set only when assignment properties are enforced, and it may be set
		// to null.
		if (enforceAssignmentProperties) {
			asts = affinityStartTime;
		}
		// tz is stored only when the time zone says it should be, but tzu always records the
		// source ordinal. With no time zone, both are copied from existingMetadata, or left null
		// when there is none.
		if (timeZone != null) {
			if (timeZone.shouldStoreTimezoneInDevice()) {
				tz = timeZone.name;
			}
			tzu = timeZone.source.ordinal();
		} else if (existingMetadata != null) {
			tz = existingMetadata.tz;
			tzu = existingMetadata.tzu;
		}
		if (apns != null) {
			this.apns = makeHash(apns);
		}
	}

	/**
	 * Serialises the object to JSON with the config Gson, takes the 32-character MD5 hex digest
	 * and keeps its first 10 characters, so equal JSON always gives the same short hash. A null
	 * object gives null.
	 */
	public static String makeHash(Object obj) {
		if (obj == null) {
			return null;
		}
		return DigestUtils.md5Hex(ConfigGsonBuilder.createSimpleGson().toJson(obj)).substring(0, 10);
	}

	/**
	 * Without a persistent device profile the source is UNASSIGNED, whatever tzu holds. A missing
	 * or out-of-range ordinal, for example 7 when the enum has three constants, falls back to
	 * SYSTEM instead of throwing.
	 */
	public TimeZoneSource getTimeZoneSource() { 
		if (devProfile == null) {
			return TimeZoneSource.UNASSIGNED;
		} 
		if (tzu == null || tzu < 0 || tzu > MAX_TIME_ZONE_SOURCE_ORDINAL) {
			return TimeZoneSource.SYSTEM;
		}
		return TimeZoneSource.values()[tzu];
	}
}
