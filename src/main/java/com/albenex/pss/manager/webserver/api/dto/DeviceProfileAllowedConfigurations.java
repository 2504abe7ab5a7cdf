/*
 * Works out which settings, gesture actions, numeric limits, mobile-app options and locale codes a
 * device profile may offer, based mainly on the profile's device family. fromProfile is the entry
 * point: it calls one builder per public field and returns the filled DTO. createConfigOptions
 * starts from a per-family option set, applies cross-family rules (video encoder availability,
 * then V500 and V200 removals) and finally merges in the mobile-app options. Both
 * createConfigOptions and createMobileAppAllowedOptions read the hard-coded support map from
 * createMobileAppDeviceSupportMap, and the latter also applies licence and default-auth-mode
 * settings. Several builders also read preview-feature flags from Settings or optional-feature
 * licences from PssOptionalFeature, so the result can change with configuration as well as family.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceNetworkConnectionMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.CollectionUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations.DeviceOption.*;
import static com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent.*;

/**
 * Plain data holder with public mutable fields. fromProfile creates every instance in this class
 * and assigns each field exactly once.
 */
public class DeviceProfileAllowedConfigurations {
	// =========== Enums ============

	// list of config options
	public enum DeviceOption {
		ALARM_ON_STORAGE_FULL,
		ALARM_ON_LOW_BATTERY,
		ALARM_ON_START_STOP_RECORDING,
		ALARM_WHILE_RECORDING_PERIOD,
		/**
		 * Added only for V500, after V500's removal step, and not part of any family's base set.
		 */
		ALARM_WHILE_RECORDING_PERIOD_V500,
		HUSH_MODE_ALARMS_ENABLED,
		HIDE_ALL_LEDS,
		FRONT_LEDS_ENABLED,
		USB_LEDS_ENABLED,
		SUSPEND_LED_ENABLED,
		USB_BUZZER_ENABLED,
		PRERECORD_LED_ENABLED,
		CUSTOMISE_LED_PATTERN,
		CUSTOMISE_PRERECORD_LED_PATTERN,
		CUSTOMISE_RECORDING_ALARM,
		SHOULDER_LED_ENABLED,
		SOLID_GREEN,
		BLINKING_RED,
		BLINKING_RED_TOP_ONLY,
		CHARGING_LED_BEHAVIOUR,
		BURN_IN_DATE_TIME,
		OVERWRITE_FOOTAGE_WHEN_FULL,
		PRERECORD_SECONDS,
		RECORD_AUDIO,
		GPS_ENABLED,
		GPS_MODE,
		AUDIO_CONSENT_REQUIRED,
		PRERECORD_AUDIO,
		STREAMING_ONLY,
		POSTRECORD_SECONDS,
		RECORD_VIDEO,
		PRERECORD_VIDEO,
		DISABLE_RECORD_AUDIO,
		RECORDING_LENGTH,
		SUPPRESS_RECORDING_TIME,
		TIME_ZONE,
		ALLOW_RECORDING_IN_HUSH_MODE,
		AUDIO_MUTE_INITIALLY,
		MUTED_ALARM,
		BOOKMARK_PHOTO,
		RECORD_AUTOMATICALLY,
		ROUTINE_RECORDING,
		IDLE_OFF_SINCE_CHARGER_SECS,
		IDLE_BEHAVIOUR,
		SAFETY_MODE_ON_UNDOCK_IDLE,
		VIDEO_RESOLUTION,
		FRAME_RATE,
		IMAGE_STABILISATION,
		VIDEO_OPTIMISATION,
		VIDEO_ENCODER,
		ENHANCED_NIGHT_VISION,
		EXPOSURE_SETTING,
		VIDEO_IMAGE_PROFILE,
		AUDIO_CODEC,
		AUDIO_PROFILE,
		RESET_VOLUME_ON_DOCKING,
		TWO_WAY_AUDIO,
		EXTERNAL_APP_SERVER,
		SETTINGS_OVERRIDES,
		YA_HOLSTER_AWARE_COUNT,
		YA_HOLSTER_AWARE_POOL,
		YA_HOLSTER_AWARE_BROADCAST,
		PAR_ENABLED,
		TETRA_RADIO_INTEGRATION,
		BODY_WORN_BLE_PAIRING,
		/**
		 * This and the next three options appear in no family switch; getMobileAppOptions adds
		 * them only when the family has an entry in the mobile-app support map.
		 */
		MOBILE_APP_ENABLED,
		MOBILE_APP_CONNECTION,
		COMPANION_APP,
		SMART_CONTROL_2,
		LEDS_ENABLED,
		BEEPS_ENABLED,
		HAPTIC_FEEDBACK_ENABLED,
		X_SERIES_LEDS_ENABLED,
		X_SERIES_HAPTIC_FEEDBACK_ENABLED,
		DISCREET_ESCALATION,
		BUTTON_TIMINGS,
		ENABLE_MENU_NAVIGATION,
		/**
		 * Granted only in the V500 base set.
		 */
		VOLUME_CONTROL
	}

	// =========== Fields ============

	public Set<DeviceProfileAllowedConfigurations.DeviceOption> configOptions;
	/**
	 * Gesture intents the family supports, from createGestureActions; empty when the family is
	 * null or has no case there.
	 */
	public Set<GestureIntent> actions;
	public DeviceProfileAllowedConfigurations.DeviceProfileConfigParameters configParameters;
	/**
	 * Per-app options for this profile's family only, taken from the licence-filtered map with
	 * default auth modes already applied.
	 */
	public Map<MobileAppType, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto> mobileAppOptions;
	/**
	 * Locale codes from DeviceProfileLocaleProvider for the family.
	 */
	public Set<String> localeOptions;

	// =========== Fields - nested classes ============

	public static class DeviceProfileConfigParameters {
		/**
		 * Integer limits stay null unless the family's case in createConfigParameters sets them,
		 * so a null value means the family sets no limit for that setting.
		 */
		public Integer maxPrerecordSecs;
		public Integer minRecordingAlarmIntervalSecs;
		public Integer maxRecordingAlarmIntervalSecs;
		public Integer maxPostrecordSecs;
		/**
		 * These three hold values are set together for VB_400, V200 and V500 as 3000, 2000 and
		 * 1000, so slow is always greater than normal, and normal greater than fast.
		 */
		public Integer holdSlowTiming;
		public Integer holdNormalTiming;
		public Integer holdFastTiming;
		/**
		 * Defaults to false and is set to true only for V500.
		 */
		public boolean canConfigureMobileNetworkMode;
		/**
		 * Defaults to true; V200 is the only family that sets it to false.
		 */
		public boolean canConfigureVideoResolutionFullHD = true;
		/**
		 * Not assigned anywhere in this class, so it is always true in results built here.
		 */
		public boolean canConfigureDeviceHushMode = true;
		public boolean canConfigureAlarmModeMuted = true;
		/**
		 * Empty defaults mean a null or unlisted family still yields empty collections rather than
		 * nulls.
		 */
		public List<String> wifiModes = Collections.emptyList();
		public Set<DeviceBluetoothRadioType> radios = Collections.emptySet();
	}

	// =========== Factory methods =============

	/*
	 * Options which can be enabled by Mobile Apps are added by getMobileAppOptions(...), which returns the appropriate sections
	 * for the mobile apps supported by the device family (Companion App.. etc.)
	 */
	private static Set<DeviceOption> createConfigOptions(DeviceProfile profile, Settings settings, InitSettings initSettings) {
		// A null family returns an empty set before the mobile-app options are merged, so such a
		// profile gets no options at all.
		DeviceProfileFamily family = profile.getFamily();

		Set<DeviceOption> options = new HashSet<>();
		if (family == null)
			return options;

		// Arrow cases do not fall through; each case fills the base set, and the cross-family
		// rules further down then add and remove entries.
		switch(family) {
			case BW -> options.addAll(CollectionUtil.set(
					EXTERNAL_APP_SERVER,
					BODY_WORN_BLE_PAIRING
			));

			case VB -> options.addAll(CollectionUtil.set(
					ALARM_ON_STORAGE_FULL,
					ALARM_ON_LOW_BATTERY,
					ALARM_ON_START_STOP_RECORDING,
					ALARM_WHILE_RECORDING_PERIOD,
					HUSH_MODE_ALARMS_ENABLED,
					SUSPEND_LED_ENABLED,
					FRONT_LEDS_ENABLED,
					HIDE_ALL_LEDS,
					USB_BUZZER_ENABLED,
					USB_LEDS_ENABLED,
					IDLE_OFF_SINCE_CHARGER_SECS,
					BURN_IN_DATE_TIME,
					OVERWRITE_FOOTAGE_WHEN_FULL,
					PRERECORD_SECONDS,
					RECORD_AUDIO,
					AUDIO_CONSENT_REQUIRED,
					PRERECORD_AUDIO,
					STREAMING_ONLY,
					VIDEO_RESOLUTION,
					FRAME_RATE,
					ENHANCED_NIGHT_VISION,
					SETTINGS_OVERRIDES,
					DISABLE_RECORD_AUDIO
			));

			case VT -> options.addAll(CollectionUtil.set(
					BURN_IN_DATE_TIME,
					RECORD_AUDIO,
					DISABLE_RECORD_AUDIO,
					CUSTOMISE_RECORDING_ALARM,
					TIME_ZONE
			));

			// V200's base list is intentionally broad: the V200 removal block further down strips
			// sixteen of these entries again. For example, GPS_ENABLED and ALARM_ON_STORAGE_FULL
			// are added here but are absent from the returned set.
			case V200 -> {
				options.addAll(CollectionUtil.set(
						// V200 specific
						TWO_WAY_AUDIO,
						RESET_VOLUME_ON_DOCKING,
						CHARGING_LED_BEHAVIOUR,
						DISCREET_ESCALATION,
						ENABLE_MENU_NAVIGATION,

						// shared with VB_400
						ALARM_ON_STORAGE_FULL,
						ALARM_ON_LOW_BATTERY,
						OVERWRITE_FOOTAGE_WHEN_FULL,
						PRERECORD_SECONDS,
						GPS_ENABLED,
						VIDEO_RESOLUTION,
						FRAME_RATE,
						BURN_IN_DATE_TIME,
						YA_HOLSTER_AWARE_COUNT,
						YA_HOLSTER_AWARE_POOL,
						PAR_ENABLED,
						LEDS_ENABLED,
						BEEPS_ENABLED,
						HAPTIC_FEEDBACK_ENABLED,
						RECORD_AUDIO,
						DISABLE_RECORD_AUDIO,
						PRERECORD_AUDIO,
						RECORD_VIDEO,
						PRERECORD_VIDEO,
						IDLE_BEHAVIOUR,
						SAFETY_MODE_ON_UNDOCK_IDLE,
						CUSTOMISE_LED_PATTERN,
						SUSPEND_LED_ENABLED,
						CUSTOMISE_RECORDING_ALARM,
						RECORDING_LENGTH,
						SUPPRESS_RECORDING_TIME,
						TIME_ZONE,
						POSTRECORD_SECONDS,
						X_SERIES_LEDS_ENABLED,
						X_SERIES_HAPTIC_FEEDBACK_ENABLED,
						TETRA_RADIO_INTEGRATION,
						BUTTON_TIMINGS,
						AUDIO_CODEC,
						ALLOW_RECORDING_IN_HUSH_MODE,
						AUDIO_MUTE_INITIALLY,
						MUTED_ALARM,
						AUDIO_PROFILE,
						BOOKMARK_PHOTO,
						RECORD_AUTOMATICALLY,

						// LED behaviour options
						SOLID_GREEN,
						BLINKING_RED,
						BLINKING_RED_TOP_ONLY,

						PRERECORD_LED_ENABLED,
						CUSTOMISE_PRERECORD_LED_PATTERN
				));
			}

			// VB_400 uses the shared list plus IMAGE_STABILISATION and EXPOSURE_SETTING.
			// PRERECORD_LED_ENABLED is removed straight after, so VB_400 keeps
			// CUSTOMISE_PRERECORD_LED_PATTERN but not the enable flag.
			case VB_400 -> {
				options.addAll(CollectionUtil.set(
						ALARM_ON_STORAGE_FULL,
						ALARM_ON_LOW_BATTERY,
						OVERWRITE_FOOTAGE_WHEN_FULL,
						PRERECORD_SECONDS,
						GPS_ENABLED,
						VIDEO_RESOLUTION,
						FRAME_RATE,
						BURN_IN_DATE_TIME,
						YA_HOLSTER_AWARE_COUNT,
						YA_HOLSTER_AWARE_POOL,
						PAR_ENABLED,
						LEDS_ENABLED,
						BEEPS_ENABLED,
						HAPTIC_FEEDBACK_ENABLED,
						RECORD_AUDIO,
						DISABLE_RECORD_AUDIO,
						PRERECORD_AUDIO,
						RECORD_VIDEO,
						PRERECORD_VIDEO,
						IDLE_BEHAVIOUR,
						SAFETY_MODE_ON_UNDOCK_IDLE,
						CUSTOMISE_LED_PATTERN,
						SUSPEND_LED_ENABLED,
						CUSTOMISE_RECORDING_ALARM,
						RECORDING_LENGTH,
						SUPPRESS_RECORDING_TIME,
						TIME_ZONE,
						POSTRECORD_SECONDS,
						X_SERIES_LEDS_ENABLED,
						X_SERIES_HAPTIC_FEEDBACK_ENABLED,
						TETRA_RADIO_INTEGRATION,
						BUTTON_TIMINGS,
						AUDIO_CODEC,
						ALLOW_RECORDING_IN_HUSH_MODE,
						AUDIO_MUTE_INITIALLY,
						MUTED_ALARM,
						AUDIO_PROFILE,
						BOOKMARK_PHOTO,
						RECORD_AUTOMATICALLY,

						// LED behaviour options
						SOLID_GREEN,
						BLINKING_RED,
						BLINKING_RED_TOP_ONLY,

						PRERECORD_LED_ENABLED,
						CUSTOMISE_PRERECORD_LED_PATTERN
				));

				options.add(IMAGE_STABILISATION);
				options.add(EXPOSURE_SETTING);

				// VB_400 de-activates Prerecording LEDs
				options.removeAll(Set.of(PRERECORD_LED_ENABLED));
			}

			// V500's base list is later reduced by the V500 removal block. Of the entries below,
			// only those not in that block reach the result.
			case V500 -> {
				options.addAll(CollectionUtil.set(
						VOLUME_CONTROL,
						ALARM_ON_STORAGE_FULL,
						ALARM_ON_LOW_BATTERY,
						OVERWRITE_FOOTAGE_WHEN_FULL,
						PRERECORD_SECONDS,
						GPS_ENABLED,
						VIDEO_RESOLUTION,
						FRAME_RATE,
						BURN_IN_DATE_TIME,
						YA_HOLSTER_AWARE_COUNT,
						YA_HOLSTER_AWARE_POOL,
						PAR_ENABLED,
						LEDS_ENABLED,
						BEEPS_ENABLED,
						HAPTIC_FEEDBACK_ENABLED,
						RECORD_AUDIO,
						DISABLE_RECORD_AUDIO,
						PRERECORD_AUDIO,
						RECORD_VIDEO,
						PRERECORD_VIDEO,
						IDLE_BEHAVIOUR,
						SAFETY_MODE_ON_UNDOCK_IDLE,
						CUSTOMISE_LED_PATTERN,
						SUSPEND_LED_ENABLED,
						CUSTOMISE_RECORDING_ALARM,
						RECORDING_LENGTH,
						SUPPRESS_RECORDING_TIME,
						TIME_ZONE,
						POSTRECORD_SECONDS,
						X_SERIES_LEDS_ENABLED,
						X_SERIES_HAPTIC_FEEDBACK_ENABLED,
						TETRA_RADIO_INTEGRATION,
						BUTTON_TIMINGS,
						AUDIO_CODEC,
						ALLOW_RECORDING_IN_HUSH_MODE,
						AUDIO_MUTE_INITIALLY,
						MUTED_ALARM,
						AUDIO_PROFILE,
						BOOKMARK_PHOTO,
						RECORD_AUTOMATICALLY,

						// LED behaviour options
						SOLID_GREEN,
						BLINKING_RED,
						BLINKING_RED_TOP_ONLY,

						PRERECORD_LED_ENABLED,
						CUSTOMISE_PRERECORD_LED_PATTERN,

						// V500 specific
						IMAGE_STABILISATION,
						SHOULDER_LED_ENABLED,
						YA_HOLSTER_AWARE_BROADCAST,
						VIDEO_OPTIMISATION,
						VIDEO_IMAGE_PROFILE
				));

				options.add(ROUTINE_RECORDING);

				// initSettings is read only on this V500 path, so the other families never
				// dereference it.
				if (initSettings.deviceProfileV500GpsModeSettingsVisible())
					options.add(GPS_MODE);
			}
		}

		// Conditional on feature flag / device profile
		if (family == DeviceProfileFamily.VB_400 || family == DeviceProfileFamily.V200 || family == DeviceProfileFamily.V500) {
			// Runs after the switch and before the family removals, and VIDEO_ENCODER is in
			// neither removal list, so it survives for all three families.
			PreviewFeatureSettings previewFeature = settings.getPreviewFeatureSettings();
			// The option is offered when the preview flag is on, or when the profile's parsed
			// configuration already selects H265. A profile already on H265 therefore still shows
			// the encoder setting after the flag is turned off.
			if (previewFeature.enableVideoEncoder || profile.getParsedConfiguration().getVideoEncoder() == DeviceProfileVideoEncoder.H265)
				options.add(VIDEO_ENCODER);
		}

		// V500 de-activations
		if (family == DeviceProfileFamily.V500) {
			// Removal runs after the switch, so it cancels entries from V500's base list. The two
			// adds below come after it, so a removal listed here cannot strip them.
			options.removeAll(Set.of(
					AUDIO_CODEC,
					AUDIO_MUTE_INITIALLY,
					TETRA_RADIO_INTEGRATION,
					YA_HOLSTER_AWARE_POOL,
					SUSPEND_LED_ENABLED,
					CUSTOMISE_LED_PATTERN,
					CUSTOMISE_RECORDING_ALARM,
					IDLE_BEHAVIOUR,
					SAFETY_MODE_ON_UNDOCK_IDLE
			));

			// V500-specific
			options.add(ALARM_WHILE_RECORDING_PERIOD_V500);
			// V500 and V200 are the only families that receive TWO_WAY_AUDIO.
			options.add(TWO_WAY_AUDIO);
		}

		// V200 de-activations
		if (family == DeviceProfileFamily.V200) {
			// The net V200 set is its base list minus these entries. Because this runs after the
			// VIDEO_ENCODER step, it could also remove options added there, though none of those
			// are in this list.
			options.removeAll(Set.of(
					ALARM_ON_STORAGE_FULL,
					PRERECORD_LED_ENABLED,
					CUSTOMISE_PRERECORD_LED_PATTERN,
					SUSPEND_LED_ENABLED,
					X_SERIES_LEDS_ENABLED,
					X_SERIES_HAPTIC_FEEDBACK_ENABLED,
					SAFETY_MODE_ON_UNDOCK_IDLE,
					RECORD_AUTOMATICALLY,
					ALLOW_RECORDING_IN_HUSH_MODE,
					AUDIO_MUTE_INITIALLY,
					GPS_ENABLED,
					BLINKING_RED_TOP_ONLY,
					YA_HOLSTER_AWARE_COUNT,
					YA_HOLSTER_AWARE_POOL,
					AUDIO_PROFILE,
					AUDIO_CODEC
			));
		}

		// Mobile-app options are merged last, so none of the family removal lists above can remove
		// them.
		options.addAll(getMobileAppOptions(family));

		return options;
	}

	/**
	 * Reads the unfiltered support map from createMobileAppDeviceSupportMap, not the
	 * licence-filtered result of createMobileAppAllowedOptions. For VB_400 it yields
	 * MOBILE_APP_CONNECTION, MOBILE_APP_ENABLED, COMPANION_APP and SMART_CONTROL_2; for V500 it
	 * yields the same set without COMPANION_APP.
	 */
	private static Set<DeviceOption> getMobileAppOptions(DeviceProfileFamily family) {
		var mobileAppSupport = createMobileAppDeviceSupportMap();
		var options = new HashSet<DeviceOption>();

		// Families missing from the support map, such as VB, VT, BW and V200, get an empty set
		// here.
		var support = mobileAppSupport.get(family);
		if (support != null) {
			// platform-independent options
			options.addAll(Set.of(MOBILE_APP_CONNECTION, MOBILE_APP_ENABLED));

			// platform-specific
			if (support.containsKey(MobileAppType.COMPANION_APP))
				options.add(COMPANION_APP);

			// MobileAppType.SMART_CONTROL has no matching DeviceOption, so support for it is
			// reported only through mobileAppOptions.
			if (support.containsKey(MobileAppType.SMART_CONTROL_2))
				options.add(SMART_CONTROL_2);
		}

		return options;
	}

	/**
	 * Builds the support map on every call. It is keyed by family, then by app type, and each
	 * entry lists the allowed connection methods and auth modes. Only VB_400 and V500 have
	 * entries; V500 offers no companion app, and its SMART_CONTROL_2 allows only PROXIMITY auth.
	 */
	public static MobileAppSupportAdto createMobileAppDeviceSupportMap() {
		return MobileAppSupportAdto.of(Map.of(
				DeviceProfileFamily.VB_400, Map.of(
						MobileAppType.COMPANION_APP, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of(
								List.of(
										CompanionAppConnectionMethod.WIFI,
										CompanionAppConnectionMethod.WIFI_DIRECT,
										CompanionAppConnectionMethod.BLUETOOTH
								),
								List.of(
										MobileAppAuthMode.CLIENT_CERTIFICATE
								)
						),
						MobileAppType.SMART_CONTROL, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of(
								List.of(
										CompanionAppConnectionMethod.WIFI_ACCESS_POINT
								),
								List.of(
										MobileAppAuthMode.PROXIMITY
								)
						),
						MobileAppType.SMART_CONTROL_2, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of(
								List.of(
										CompanionAppConnectionMethod.WIFI_ACCESS_POINT
								),
								List.of(
										MobileAppAuthMode.CLIENT_CERTIFICATE,
										MobileAppAuthMode.PROXIMITY
								)
						)
				),
				DeviceProfileFamily.V500, Map.of(
						MobileAppType.SMART_CONTROL, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of(
								List.of(
										CompanionAppConnectionMethod.WIFI_ACCESS_POINT
								),
								List.of(
										MobileAppAuthMode.PROXIMITY
								)
						),
						MobileAppType.SMART_CONTROL_2, MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto.of(
								List.of(
										CompanionAppConnectionMethod.WIFI_ACCESS_POINT
								),
								List.of(
										MobileAppAuthMode.PROXIMITY
								)
						)
				)
		));
	}

	/**
	 * Starts from a freshly built support map and drops the companion app when the licence lacks
	 * it. It then applies default auth modes from settings, and the result is what fromProfile
	 * narrows down to one family.
	 */
	public static MobileAppSupportAdto createMobileAppAllowedOptions(MobileAppSettings mobileAppSettings) {
		// create the default support map
		var support = createMobileAppDeviceSupportMap();

		// remove Companion App support based on licence
		if (!PssOptionalFeature.hasCompanionApp())
			support.removeApp(MobileAppType.COMPANION_APP);

		// set default auth modes
		var defaultAuthModes = new EnumMap<>(Map.of(MobileAppType.SMART_CONTROL_2, mobileAppSettings.smartControl2DefaultAuthMode));
		// For each app with a configured default, every family's entry for that app is visited.
		// For example, with CLIENT_CERTIFICATE as the SMART_CONTROL_2 default, VB_400's entry
		// receives it, but V500's entry, which lists only PROXIMITY, is left without that default.
		defaultAuthModes.forEach((app, authMode) -> {
			support.getDevices().values().forEach(appMap -> {
				var opts = appMap.get(app);
				// Skips families that lack the app and families whose allowed auth modes do not
				// include the configured default, so a device never gets a default it cannot use.
				if (opts != null && opts.hasAuthMode(authMode))
					opts.setDefaultAuthMode(authMode);
			});
		});

		return support;
	}

	/**
	 * Returns a fresh set on every call. A null family, or a family with no case here such as VT
	 * or BW, yields an empty set.
	 */
	private static Set<GestureIntent> createGestureActions(DeviceProfileFamily family) {
		var actions = new HashSet<GestureIntent>();
		if (family == null)
			return actions;

		// Each family's list is independent; for example, AUTHORIZE_AUDIO appears only in the VB
		// list.
		switch (family) {
			case VB -> actions.addAll(CollectionUtil.set(
					NO_OP,
					TOGGLE_RECORDING,
					START_RECORDING,
					STOP_RECORDING,
					BOOKMARK,
					ENTER_COVERT_MODE,
					EXIT_COVERT_MODE,
					TOGGLE_COVERT_MODE,
					START_WIRELESS,
					STOP_WIRELESS,
					TOGGLE_WIRELESS,
					AUTHORIZE_AUDIO,  // VB only
					START_PRE_RECORD,
					STOP_PRE_RECORD,
					TOGGLE_PRE_RECORD
			));

			case V200 -> actions.addAll(CollectionUtil.set(
					NO_OP,
					TOGGLE_RECORDING,
					START_RECORDING,
					STOP_RECORDING,
					BOOKMARK,
					TOGGLE_PRE_RECORD,
					ESCALATE,
					PAIR_PERIPHERAL
			));

			case VB_400 -> actions.addAll(CollectionUtil.set(
					NO_OP,
					TOGGLE_RECORDING,
					START_RECORDING,
					STOP_RECORDING,
					START_AUDIO_ONLY_RECORDING,
					STOP_AUDIO_ONLY_RECORDING,
					TOGGLE_AUDIO_ONLY_RECORDING,
					BOOKMARK,
					SHUTDOWN,
					BATTERY_STATUS,
					ENTER_COVERT_MODE,
					EXIT_COVERT_MODE,
					TOGGLE_COVERT_MODE,
					ENTER_SAFETY_MODE,
					EXIT_SAFETY_MODE,
					TOGGLE_SAFETY_MODE,
					START_WIRELESS,
					STOP_WIRELESS,
					TOGGLE_WIRELESS,
					START_PRE_RECORD,
					STOP_PRE_RECORD,
					TOGGLE_PRE_RECORD,
					PAIR_PERIPHERAL,
					BYPASS_PERIPHERAL_WARNING,
					MUTE_AUDIO,
					UNMUTE_AUDIO,
					TOGGLE_AUDIO_MUTE,
					CONNECT_PERIPHERAL
			));

			case V500 -> {
				actions.addAll(CollectionUtil.set(NO_OP, TOGGLE_RECORDING, START_RECORDING, STOP_RECORDING, START_AUDIO_ONLY_RECORDING, STOP_AUDIO_ONLY_RECORDING, TOGGLE_AUDIO_ONLY_RECORDING, BOOKMARK, SHUTDOWN, ENTER_COVERT_MODE, EXIT_COVERT_MODE, TOGGLE_COVERT_MODE, START_WIRELESS, STOP_WIRELESS, TOGGLE_WIRELESS, START_PRE_RECORD, STOP_PRE_RECORD, TOGGLE_PRE_RECORD, START_MOBILE_NETWORK, STOP_MOBILE_NETWORK, TOGGLE_MOBILE_NETWORK, SHOW_BACKLIGHT, CONNECT_PERIPHERAL,
						MUTE_ALARMS, UNMUTE_ALARMS, TOGGLE_ALARMS_MUTE, ESCALATE, SHOW_OPERATOR_ID, PAIR_PERIPHERAL,
						BYPASS_PERIPHERAL_WARNING, MUTE_AUDIO, UNMUTE_AUDIO, TOGGLE_AUDIO_MUTE));
				// CAPTURE_IMAGE depends on the image-analysis licence at call time, not just on
				// the family.
				if (PssOptionalFeature.hasImageAnalysis()) {
					actions.add(CAPTURE_IMAGE);
				}
			}
		}

		return actions;
	}

	/**
	 * Families without a case keep the DeviceProfileConfigParameters defaults: null limits, the
	 * three boolean flags at their initial values, and no radios.
	 */
	private static DeviceProfileConfigParameters createConfigParameters(DeviceProfileFamily family, Settings settings) {
		var parameters = new DeviceProfileConfigParameters();
		if (family == null)
			return parameters;

		// Runs before the switch, for every non-null family. The modes are converted to their
		// string values, so the DTO carries strings rather than the enum.
		parameters.wifiModes = getAvailableWifiModes(family).stream().map(DeviceNetworkConnectionMode::getValue).toList();

		// VB_400, V200 and V500 share the same limits, for example a 120 prerecord maximum and a 5
		// to 600 alarm interval. They differ only in the flags each case sets afterwards.
		switch (family) {
			case VB_400 -> {
				parameters.radios = getAvailableRadios(family, settings);
				parameters.maxPrerecordSecs = 120;
				parameters.minRecordingAlarmIntervalSecs = 5;
				parameters.maxRecordingAlarmIntervalSecs = 600;
				parameters.maxPostrecordSecs = 120;
				parameters.holdSlowTiming = 3000;
				parameters.holdNormalTiming = 2000;
				parameters.holdFastTiming = 1000;
				parameters.canConfigureMobileNetworkMode = false;
			}

			case V200 -> {
				parameters.radios = getAvailableRadios(family, settings);
				parameters.maxPrerecordSecs = 120;
				parameters.minRecordingAlarmIntervalSecs = 5;
				parameters.maxRecordingAlarmIntervalSecs = 600;
				parameters.maxPostrecordSecs = 120;
				parameters.holdSlowTiming = 3000;
				parameters.holdNormalTiming = 2000;
				parameters.holdFastTiming = 1000;
				parameters.canConfigureMobileNetworkMode = false;

				parameters.canConfigureVideoResolutionFullHD = false;
				parameters.canConfigureAlarmModeMuted = false;
			}

			case V500 -> {
				parameters.radios = getAvailableRadios(family, settings);
				parameters.maxPrerecordSecs = 120;
				parameters.minRecordingAlarmIntervalSecs = 5;
				parameters.maxRecordingAlarmIntervalSecs = 600;
				parameters.maxPostrecordSecs = 120;
				parameters.holdSlowTiming = 3000;
				parameters.holdNormalTiming = 2000;
				parameters.holdFastTiming = 1000;
				parameters.canConfigureMobileNetworkMode = true;
			}
			case VT -> {
				parameters.minRecordingAlarmIntervalSecs = 5;
				parameters.maxRecordingAlarmIntervalSecs = 600;
			}
			// VB sets only the prerecord maximum (7200), leaving its alarm interval, postrecord
			// and hold values null.
			case VB -> parameters.maxPrerecordSecs = 7200;
		}

		return parameters;
	}

	/**
	 * The family must be non-null, because switching on a null enum throws NullPointerException;
	 * createConfigParameters checks for null before calling this.
	 */
	private static List<DeviceNetworkConnectionMode> getAvailableWifiModes(DeviceProfileFamily family) {
		return switch (family) {
			case VB, VB_400, V500 -> List.of(
					DeviceNetworkConnectionMode.AUTOMATIC,
					DeviceNetworkConnectionMode.MANUAL
			);
			case V200 -> List.of(DeviceNetworkConnectionMode.AUTOMATIC);
			// Families not listed, such as VT and BW, offer no wifi modes.
			default -> Collections.emptyList();
		};
	}

	/**
	 * Called only for VB_400, V200 and V500. Any other family would get just NONE.
	 */
	private static Set<DeviceBluetoothRadioType> getAvailableRadios(DeviceProfileFamily family, Settings settings) {
		var previewFeatureSettings = settings.getPreviewFeatureSettings();
		var radios = new HashSet<DeviceBluetoothRadioType>();
		// NONE is added for every family, so "no radio" is always a valid choice.
		radios.add(DeviceBluetoothRadioType.NONE);

		switch (family) {
			case V200 -> radios.add(DeviceBluetoothRadioType.MOTOTRBO);
			case VB_400 -> {
				radios.add(DeviceBluetoothRadioType.TETRA);
				radios.add(DeviceBluetoothRadioType.MOTOTRBO);
				if (previewFeatureSettings.enableApxRadioIntegration)
					radios.add(DeviceBluetoothRadioType.APX);
			}
			case V500 -> {
				radios.add(DeviceBluetoothRadioType.TETRA);
				radios.add(DeviceBluetoothRadioType.MOTOTRBO);
				if (previewFeatureSettings.enableApxRadioIntegration)
					radios.add(DeviceBluetoothRadioType.APX);
			}
		}

		return radios;
	}

	public static DeviceProfileAllowedConfigurations fromProfile(DeviceProfile profile, Settings settings, InitSettings initSettings) {
		var allowed = new DeviceProfileAllowedConfigurations();
		allowed.configOptions = createConfigOptions(profile, settings, initSettings);
		allowed.actions = createGestureActions(profile.getFamily());
		allowed.configParameters = createConfigParameters(profile.getFamily(), settings);
		// Uses the licence-filtered map with defaults applied, then takes only this family's entry
		// through getSafe.
		allowed.mobileAppOptions = createMobileAppAllowedOptions(settings.getMobileAppSettings()).getSafe(profile.getFamily());
		allowed.localeOptions = DeviceProfileLocaleProvider.getLocaleCodesForFamily(profile.getFamily());

		return allowed;
	}
}
