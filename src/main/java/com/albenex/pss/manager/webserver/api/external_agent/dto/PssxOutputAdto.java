/*
 * Builds the settings tree the doc comment shows from a device profile, with public fields filled
 * top-down. create always fills the hal section from the profile's sanitized mode settings plus
 * fixed audio values. It calls setupShoulderLed only when the profile's shoulder LED is disabled.
 * That method fills the engine section from ShoulderLedSetup's color presets; otherwise engine
 * stays null and the "engine" part of the example is absent.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.uifsm.definitions.Led;
import com.albenex.pss.uifsm.definitions.LedSettings;
import com.albenex.pss.uifsm.definitions.RecordingSettings;
import com.albenex.pss.uifsm.definitions.ShoulderLedSetup;

/**
 * This defines the contents of input file for the new pssx dnt agent.
 *
 * Example file:
 *
 * <pre>
 * {
 *   "v500": {
 *     "engine": {
 *       "recording": {
 *         "unmuted": {
 *           "front": {
 *             "red": {
 *               "animation": {
 *                 "minimumAmplitude": 255,
 *                 "maximumAmplitude": 255,
 *                 "bottomTime": 0,
 *                 "rampUpTime": 0,
 *                 "topTime": 0,
 *                 "rampDownTime": 0,
 *                 "startPos": "BOTTOM"
 *               },
 *               "brightness": 64
 *             },
 *             "green": {
 *               "animation": {
 *                 "minimumAmplitude": 0,
 *                 "maximumAmplitude": 0,
 *                 "bottomTime": 0,
 *                 "rampUpTime": 0,
 *                 "topTime": 0,
 *                 "rampDownTime": 0,
 *                 "startPos": "BOTTOM"
 *               },
 *               "brightness": 64
 *             },
 *             "blue": {
 *               "animation": {
 *                 "minimumAmplitude": 0,
 *                 "maximumAmplitude": 0,
 *                 "bottomTime": 0,
 *                 "rampUpTime": 0,
 *                 "topTime": 0,
 *                 "rampDownTime": 0,
 *                 "startPos": "BOTTOM"
 *               },
 *               "brightness": 64
 *             }
 *           },
 *           "shoulder": { ... }
 *         },
 *         "muted": { ... }
 *       }
 *     },
 *     "hal": {
 *       "audio": {
 *         "synthesisProfile": "SquareWave",
 *         "outputVolume": 255
 *       },
 *       "normalMode": {
 *         "ledsMuted": false,
 *         "hapticsMuted": false,
 *         "audioMuted": false,
 *         "lcdMuted": false,
 *         "lcdInverted": false
 *       },
 *       "hushMode": {
 *         "ledsMuted": true,
 *         "hapticsMuted": true,
 *         "audioMuted": true,
 *         "lcdMuted": false,
 *         "lcdInverted": true
 *       }
 *     }
 *   }
 * }
 *
 * </pre>
 */
public class PssxOutputAdto {

  /**
   * Sole top-level member, so every setting sits under the "v500" key.
   */
  public DeviceOutputAdto v500;

  public static class DeviceOutputAdto {

    public DeviceSettings hal;
    /**
     * Stays null unless create called setupShoulderLed; the same object both holds the recording
     * tree and supplies its color presets.
     */
    public ShoulderLedSetup engine;

    public static class DeviceSettings {

      public AudioSettings audio;
      public ModeSettings normalMode;
      public ModeSettings hushMode;

      public static class AudioSettings {

        public enum SynthesisProfile {
          SquareWave,
          Sine
        }

        public SynthesisProfile synthesisProfile;
        /**
         * Boxed, so it may be null in a bare instance, but create sets it on every call.
         */
        public Integer outputVolume;
      }

      /**
       * Each flag means "muted", the inverse of the matching enabled flag in the profile's mode
       * settings.
       */
      public static class ModeSettings {

        public boolean ledsMuted;
        public boolean hapticsMuted;
        public boolean audioMuted;
        public boolean lcdMuted;
        public boolean lcdInverted;
      }
    }

  }

  /**
   * Reads only deviceModeSettings and shoulderLedEnabled from the profile; the audio and LCD
   * values are fixed. The result is a fresh tree on every call.
   */
  public static PssxOutputAdto create(PssxDeviceProfileConfiguration deviceProfile) {

    PssxOutputAdto output = new PssxOutputAdto();
    output.v500 = new DeviceOutputAdto();

    // Configure hal
    //
    DeviceOutputAdto.DeviceSettings hal = new DeviceOutputAdto.DeviceSettings();

    DeviceOutputAdto.DeviceSettings.AudioSettings audio =
        new DeviceOutputAdto.DeviceSettings.AudioSettings();
    audio.synthesisProfile = DeviceOutputAdto.DeviceSettings.AudioSettings.SynthesisProfile.SquareWave;
    // Audio does not depend on the profile: every result uses a square wave at volume 255.
    audio.outputVolume = 255;
    hal.audio = audio;

    // Both mode lookups below read from the sanitized result rather than the raw profile field, so
    // normal and hush come from the same object.
    DeviceModeSettings deviceModeSettings = DeviceModeSettings.sanitize(deviceProfile.deviceModeSettings);
    DeviceModeSettings.DeviceModeSetting deviceNormalMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.NORMAL);

    DeviceOutputAdto.DeviceSettings.ModeSettings normalMode =
        new DeviceOutputAdto.DeviceSettings.ModeSettings();
    // Each flag is negated on copy: if beeps are enabled, audioMuted is false; if LEDs are
    // disabled, ledsMuted is true.
    normalMode.audioMuted = !deviceNormalMode.isBeepsEnabled();
    normalMode.hapticsMuted = !deviceNormalMode.isHapticFeedbackEnabled();
    normalMode.ledsMuted = !deviceNormalMode.isLedsEnabled();
    // Normal mode never mutes or inverts the LCD, whatever the profile holds.
    normalMode.lcdInverted = false;
    normalMode.lcdMuted = false;
    hal.normalMode = normalMode;

    DeviceModeSettings.DeviceModeSetting deviceHushMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.HUSH);

    DeviceOutputAdto.DeviceSettings.ModeSettings hushMode =
        new DeviceOutputAdto.DeviceSettings.ModeSettings();
    hushMode.audioMuted = !deviceHushMode.isBeepsEnabled();
    hushMode.hapticsMuted = !deviceHushMode.isHapticFeedbackEnabled();
    hushMode.ledsMuted = !deviceHushMode.isLedsEnabled();
    hushMode.lcdMuted = false;
    // Hush mode always inverts the LCD and never mutes it; only its other three flags come from
    // the profile.
    hushMode.lcdInverted = true;
    hal.hushMode = hushMode;

    output.v500.hal = hal;

    // Configure LED if disabled
    if (!deviceProfile.shoulderLedEnabled) {
      setupShoulderLed(output.v500);
    }

    return output;
  }

  /**
   * Fills all four Led slots (front and shoulder, unmuted and muted). The front red channel is
   * steady full in the unmuted state and blinking in the muted state. Every shoulder channel, and
   * the front green and blue, use the zero-amplitude preset, so the shoulder LED stays dark in
   * both states.
   */
  private static void setupShoulderLed(DeviceOutputAdto deviceOutputAdto) {

    ShoulderLedSetup engine = new ShoulderLedSetup();
    RecordingSettings recordingSettings = new RecordingSettings();
    LedSettings unmutedSettings = new LedSettings();
    LedSettings mutedSettings = new LedSettings();

    Led unmutedFrontLed = new Led();
    Led unmutedShoulderLed = new Led();
    Led mutedFrontLed = new Led();
    // Each channel gets its own Color, because every getter call builds new Color and Animation
    // objects; a later change to one channel does not touch another.
    Led mutedShoulderLed = new Led();

    // Unmuted Front LED
    unmutedFrontLed.red = engine.getUnmutedFrontRed();
    unmutedFrontLed.green = engine.getStandardColor();
    unmutedFrontLed.blue = engine.getStandardColor();

    // Unmuted Shoulder LED
    unmutedShoulderLed.red = engine.getStandardColor();
    unmutedShoulderLed.green = engine.getStandardColor();
    unmutedShoulderLed.blue = engine.getStandardColor();

    unmutedSettings.front = unmutedFrontLed;
    unmutedSettings.shoulder = unmutedShoulderLed;

    // Muted Front LED
    mutedFrontLed.red = engine.getMutedFrontRed();
    mutedFrontLed.green = engine.getStandardColor();
    mutedFrontLed.blue = engine.getStandardColor();

    // Muted Shoulder LED
    mutedShoulderLed.red = engine.getStandardColor();
    mutedShoulderLed.green = engine.getStandardColor();
    mutedShoulderLed.blue = engine.getStandardColor();

    mutedSettings.front = mutedFrontLed;
    mutedSettings.shoulder = mutedShoulderLed;

    recordingSettings.unmuted = unmutedSettings;
    recordingSettings.muted = mutedSettings;

    engine.recording = recordingSettings;

    // Attached only after the whole recording tree is built, so engine is never set to a partly
    // filled tree.
    deviceOutputAdto.engine = engine;
  }
}
