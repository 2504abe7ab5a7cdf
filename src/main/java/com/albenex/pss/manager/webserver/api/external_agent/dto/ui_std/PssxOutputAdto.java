/*
 * Builds the device-output payload for a PSSX device profile. create puts audio, normal and hush
 * mode flags and LCD settings into one hardware block, wraps that block with an engine setup, and
 * stores it under v200 or v500 according to the UI layout. Only the V200 layout gets an engine
 * from setupEngine, which fills alarms, the charging LED, live-streaming alarms and any customised
 * record LED pattern. The shoulder and prerecording LED helpers then work on that same
 * DeviceOutputAdto, reusing its engine or creating one, so they must run after the engine is
 * assigned.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std;

import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileChargingLedBehaviour;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EngineSetup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdSettings;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd.LcdSettingsWriter;
import com.albenex.pss.uifsm.definitions.AlarmsSettings;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.Led;
import com.albenex.pss.uifsm.definitions.LedSettings;
import com.albenex.pss.uifsm.definitions.LiveStreamingSettings;
import com.albenex.pss.uifsm.definitions.PreRecordingSettings;
import com.albenex.pss.uifsm.definitions.RecordingSettings;
import com.albenex.pss.uifsm.definitions.TrafficLightChargingSystem;

import java.util.List;

/**
 * create sets exactly one of v200 and v500 and leaves the other null.
 */
public class PssxOutputAdto {

	public DeviceOutputAdto v200;
	public DeviceOutputAdto v500;

	public static class DeviceOutputAdto {
		/**
		 * create always fills this, whatever the layout.
		 */
		public DeviceSettings hal;
		/**
		 * For the v500 output this stays null unless a shoulder or prerecording LED helper creates
		 * an engine.
		 */
		public EngineSetup engine;

		public static class DeviceSettings {
			public AudioSettings audio;
			public ModeSettings normalMode;
			public ModeSettings hushMode;
			public LcdSettings lcd;

			public static class AudioSettings {
				public SynthesisProfile synthesisProfile;
				public Integer outputVolume;
				/**
				 * Null unless create turns on firmware volume control for a V500-family profile.
				 */
				public VolumeSettings volume;

				public enum SynthesisProfile {
					SquareWave,
					Sine,
				}
			}

			public static class VolumeSettings {
				/**
				 * Used as minStep when the profile's own volume control is off; for example,
				 * volumeControlEnabled false gives minStep 15.
				 */
				public static final int DEFAULT_MIN_SOUND_VOLUME = 15;

				public Integer minStep;
			}

			public static class ModeSettings {
				/**
				 * Each flag is true when the matching feature is off in the profile, because
				 * create fills these by negating the "enabled" getters.
				 */
				public boolean ledsMuted;
				public boolean hapticsMuted;
				public boolean audioMuted;
				public boolean lcdMuted;
				public boolean lcdInverted;
			}
		}
	}

	/**
	 * Builds the output in a fixed order: audio, then mode settings, then LCD, then the per-layout
	 * wrapper and LED helpers. deviceProfile and lcdSettingsWriter are always dereferenced, while
	 * gestureIntents is read only for the V500 family. Any layout other than V200 goes to v500.
	 */
	public static PssxOutputAdto create(PssxDeviceProfileConfiguration deviceProfile,
			LcdSettingsWriter lcdSettingsWriter, DeviceUiLayout deviceUiLayout, List<GestureIntent> gestureIntents) {
		var output = new PssxOutputAdto();
		{
			var hal = new DeviceOutputAdto.DeviceSettings();
			{
				var audio = new DeviceOutputAdto.DeviceSettings.AudioSettings();
				{
					audio.synthesisProfile = DeviceOutputAdto.DeviceSettings.AudioSettings.SynthesisProfile.SquareWave;
					audio.outputVolume = 255; // Default value for the output volume which will be used by the firmware
					// The family comes from the profile, while the output slot below is chosen by
					// deviceUiLayout, so the two are independent inputs.
					if (DeviceProfileFamily.V500.equals(deviceProfile.family)) {
						// volume control on the firmware is enabled if:
						// - user configured both volume intents in gestures configuration
						// - device is V500
						if (gestureIntents.contains(GestureIntent.VOLUME_UP) && gestureIntents.contains(GestureIntent.VOLUME_DOWN)) {
							var volumeSettings = new DeviceOutputAdto.DeviceSettings.VolumeSettings();
							// With volume control on, the profile's own minimum is sent; otherwise
							// the minimum is the default of 15.
							volumeSettings.minStep = deviceProfile.volumeControlEnabled ? deviceProfile.volumeControlMinValue : DeviceOutputAdto.DeviceSettings.VolumeSettings.DEFAULT_MIN_SOUND_VOLUME;
							audio.volume = volumeSettings;
						}
					}
				}
				hal.audio = audio;
			}
			{
				// Every mode below is read from the sanitized settings, not from the raw profile
				// field.
				DeviceModeSettings deviceModeSettings = DeviceModeSettings.sanitize(deviceProfile.deviceModeSettings);
				{
					final DeviceModeSettings.DeviceModeSetting deviceNormalMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.NORMAL);
					final DeviceOutputAdto.DeviceSettings.ModeSettings normalMode = new DeviceOutputAdto.DeviceSettings.ModeSettings();
					normalMode.audioMuted = !deviceNormalMode.isSoundsEnabled();
					normalMode.hapticsMuted = !deviceNormalMode.isHapticFeedbackEnabled();
					normalMode.ledsMuted = !deviceNormalMode.isLedsEnabled();
					// Normal mode never inverts or mutes the LCD; only hush mode takes inversion
					// from the profile.
					normalMode.lcdInverted = false;
					normalMode.lcdMuted = false;
					hal.normalMode = normalMode;
				}
				{
					final DeviceModeSettings.DeviceModeSetting deviceHushMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.HUSH);
					final DeviceOutputAdto.DeviceSettings.ModeSettings hushMode = new DeviceOutputAdto.DeviceSettings.ModeSettings();
					hushMode.audioMuted = !deviceHushMode.isSoundsEnabled();
					hushMode.hapticsMuted = !deviceHushMode.isHapticFeedbackEnabled();
					hushMode.ledsMuted = !deviceHushMode.isLedsEnabled();
					hushMode.lcdMuted = false;
					// Hush mode inverts the LCD when discreet escalation is off; for example,
					// discreetEscalationEnabled true gives lcdInverted false.
					hushMode.lcdInverted = !deviceProfile.discreetEscalationEnabled;
					hal.hushMode = hushMode;
				}
			}
			// create stores the writer's result as it is, without inspecting it.
			hal.lcd = lcdSettingsWriter.write();
			{
				var deviceOutput = new DeviceOutputAdto();
				deviceOutput.hal = hal;
				// Only the V200 layout gets an engine here; for any other layout the engine stays
				// null until a LED helper below creates an empty EngineSetup.
				if (deviceUiLayout == DeviceUiLayout.V200) {
					deviceOutput.engine = setupEngine(deviceProfile);
					output.v200 = deviceOutput;
				} else
					output.v500 = deviceOutput;
				// This must run after the engine is assigned so that setupShoulderLed adds its
				// recording LED settings to the engine built by setupEngine.
				if (!deviceProfile.shoulderLedEnabled)
					setupShoulderLed(deviceOutput);
				// Runs after the shoulder helper, so both helpers work on the same engine
				// instance; this helper sets only the prerecording field and leaves recording as
				// it is.
				if (deviceProfile.prerecordLedEnabled)
					setupPrerecordingShoulderLed(deviceOutput);
			}
		}

		return output;
	}

	/**
	 * Builds the V200 engine: recording and prerecording alarms, the traffic-light charging flag,
	 * the live-streaming alarm and, last, the customised record LED. recordingAlarmSettings and
	 * chargingLedBehaviourSetting are dereferenced, so neither may be null.
	 */
	private static EngineSetup setupEngine(PssxDeviceProfileConfiguration deviceProfile) {
		var engine = new EngineSetup();
		{
			engine.recordingAlarm = setupAlarmSettings(deviceProfile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD));
			engine.prerecordingAlarm = setupAlarmSettings(deviceProfile.recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.PRERECORD));
		}
		engine.trafficLightChargingSystem = setupTrafficLightChargingSystem(deviceProfile.chargingLedBehaviourSetting);
		{
			var liveStreamingSettings = new LiveStreamingSettings();
			{
				// The mode settings are sanitized again here instead of being passed in from
				// create, so setupEngine reads them on its own.
				final DeviceModeSettings.DeviceModeSetting deviceLiveStreamingMode = DeviceModeSettings.sanitize(deviceProfile.deviceModeSettings).getModeSettings(DeviceModeSettings.DeviceModeType.LIVE_STREAMING);
				var liveStreamingAlarm = new AlarmsSettings.AlarmSettings();
				liveStreamingAlarm.audio = deviceLiveStreamingMode.isSoundsEnabled();
				liveStreamingAlarm.haptics = deviceLiveStreamingMode.isHapticFeedbackEnabled();
				// Only the duringNormal alarm is filled; the other live-streaming fields keep
				// their defaults.
				liveStreamingSettings.duringNormal = liveStreamingAlarm;
			}
			engine.liveStreaming = liveStreamingSettings;
		}
		// Runs last. When customisation is on it sets engine.recording, which setupShoulderLed
		// later reads to keep the customised unmuted front LED.
		setupCustomizedLed(deviceProfile, engine);
		return engine;
	}

	/**
	 * Copies the two flags of one record mode into an engine alarm, with beeps mapped to audio.
	 */
	private static AlarmsSettings.AlarmSettings setupAlarmSettings(RecordingAlarmSettings.RecordingAlarmSetting record) {
		var recording = new AlarmsSettings.AlarmSettings();
		{
			recording.audio = record.isBeepsEnabled();
			recording.haptics = record.isHapticFeedbackEnabled();
		}
		return recording;
	}

	private static TrafficLightChargingSystem setupTrafficLightChargingSystem(DeviceProfileChargingLedBehaviour chargingLedBehaviour) {
		var trafficLightChargingSystem = new TrafficLightChargingSystem();
		// equals is called on the argument, so a null behaviour throws; only TRAFFIC_LIGHT turns
		// the system on, and any other value turns it off.
		trafficLightChargingSystem.trafficLightChargingEnable = chargingLedBehaviour.equals(DeviceProfileChargingLedBehaviour.TRAFFIC_LIGHT);
		return trafficLightChargingSystem;
	}

	/**
	 * Sets the recording LEDs to front-red only, with all shoulder channels at the standard colour,
	 * on the existing engine when there is one, keeping any customised unmuted front LED.
	 */
	private static void setupShoulderLed(PssxOutputAdto.DeviceOutputAdto deviceOutputAdto) {
		// Reusing the engine built by setupEngine keeps its alarms and live-streaming settings;
		// otherwise this starts from an empty EngineSetup.
		EngineSetup engine;
		engine = (deviceOutputAdto.engine != null ? deviceOutputAdto.engine : new EngineSetup());
		RecordingSettings recordingSettings = new RecordingSettings();
		LedSettings unmutedSettings = new LedSettings();
		LedSettings mutedSettings = new LedSettings();
		Led unmutedFrontLed = new Led(), unmutedShoulderLed = new Led(), mutedFrontLed = new Led(), mutedShoulderLed = new Led();
		// Colour values come from EngineSetup getters; between the unmuted and muted front LEDs
		// only the red channel differs.
		unmutedFrontLed.red = engine.getUnmutedFrontRed();
		unmutedFrontLed.green = engine.getStandardColor();
		unmutedFrontLed.blue = engine.getStandardColor();
		unmutedShoulderLed.red = engine.getStandardColor();
		unmutedShoulderLed.green = engine.getStandardColor();
		unmutedShoulderLed.blue = engine.getStandardColor();
		// The whole chain is checked so a customised front LED from setupCustomizedLed is kept;
		// for example, a SOLID_GREEN pattern survives, while a null recording falls back to
		// unmutedFrontLed.
		unmutedSettings.front = (engine.recording != null && engine.recording.unmuted != null && engine.recording.unmuted.front != null) ? engine.recording.unmuted.front : unmutedFrontLed;
		unmutedSettings.shoulder = unmutedShoulderLed;
		mutedFrontLed.red = engine.getMutedFrontRed();
		mutedFrontLed.green = engine.getStandardColor();
		mutedFrontLed.blue = engine.getStandardColor();
		mutedShoulderLed.red = engine.getStandardColor();
		mutedShoulderLed.green = engine.getStandardColor();
		mutedShoulderLed.blue = engine.getStandardColor();
		// The muted side has no customisation and is always rebuilt from defaults.
		mutedSettings.front = mutedFrontLed;
		mutedSettings.shoulder = mutedShoulderLed;
		recordingSettings.unmuted = unmutedSettings;
		recordingSettings.muted = mutedSettings;
		// The new RecordingSettings replaces the old one, so only the unmuted front LED carries
		// over from any earlier recording settings.
		engine.recording = recordingSettings;
		deviceOutputAdto.engine = engine;
	}

	/**
	 * Sets only the prerecording shoulder LED, using the engine's prerecording colours. It reuses
	 * the existing engine or creates one, and writes the engine back so a newly created one is
	 * kept.
	 */
	private static void setupPrerecordingShoulderLed(DeviceOutputAdto deviceOutputAdto) {
		EngineSetup engine = (deviceOutputAdto.engine != null ? deviceOutputAdto.engine : new EngineSetup());
		var preRecordingSettings = new PreRecordingSettings();
		var shoulder = new Led();
		shoulder.red = engine.getPrerecordingShoulderRed();
		shoulder.green = engine.getPrerecordingShoulderGreen();
		shoulder.blue = engine.getPrerecordingShoulderBlue();

		preRecordingSettings.shoulder = shoulder;
		engine.prerecording = preRecordingSettings;
		deviceOutputAdto.engine = engine;
	}

	/**
	 * Does nothing unless the profile has LED pattern settings with customisation on; then it
	 * replaces engine.recording with settings that hold only an unmuted front LED.
	 */
	private static void setupCustomizedLed(PssxDeviceProfileConfiguration deviceProfile, EngineSetup engine) {
		final DeviceLedPatternSettings ledPatternSettings = deviceProfile.ledPatternSettings;
		if (ledPatternSettings == null || !ledPatternSettings.customiseLedPatternEnabled) {
			return;
		}

		final RecordingSettings recordingSettings = new RecordingSettings();
		final LedSettings unmutedSettings = new LedSettings();
		final Led front = new Led();

		// Blue is standard for every pattern; the pattern decides whether red or green carries the
		// solid or blinking value.
		front.blue = engine.getStandardColor();
		switch (ledPatternSettings.recordLedPattern) {
			case SOLID_RED:
				front.red = engine.getSolidColor();
				front.green = engine.getStandardColor();
				break;
			case SOLID_GREEN:
				front.red = engine.getStandardColor();
				front.green = engine.getSolidColor();
				break;
			case BLINKING_RED:
				front.red = engine.getBlinkingColor();
				front.green = engine.getStandardColor();
				break;
			// Any pattern other than the three handled ones makes the whole create call fail with
			// an IllegalStateException.
			default:
				throw new IllegalStateException("Unexpected value: " + ledPatternSettings.recordLedPattern);
		}

		unmutedSettings.front = front;
		// Muted settings and the shoulder LED stay null here; setupShoulderLed fills them when it
		// runs afterwards.
		recordingSettings.unmuted = unmutedSettings;
		engine.recording = recordingSettings;
	}

}
