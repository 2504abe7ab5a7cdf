/*
 * Holds the recording, prerecording, alarm, charging-light and live-streaming settings and builds
 * LED colour presets on demand. Each preset getter returns a new Color with a new Animation, so
 * callers can adjust one result without touching another. The presets differ only in amplitude
 * range, phase timing and whether brightness is set: steady at full amplitude, steady at zero
 * amplitude, or alternating between 0 and 255 with 500 bottom and top phases and no ramps.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.uifsm.definitions.AlarmsSettings;
import com.albenex.pss.uifsm.definitions.Animation;
import com.albenex.pss.uifsm.definitions.Color;
import com.albenex.pss.uifsm.definitions.LiveStreamingSettings;
import com.albenex.pss.uifsm.definitions.PreRecordingSettings;
import com.albenex.pss.uifsm.definitions.RecordingSettings;
import com.albenex.pss.uifsm.definitions.TrafficLightChargingSystem;

public class EngineSetup {
  private static final String START_POS = "BOTTOM";
  /**
   * Applied to every preset except the prerecording shoulder ones, which leave brightness unset.
   */
  private static final int BRIGHTNESS = 64;
  /**
   * Used for all ramp times and for the phase times of the steady presets.
   */
  private static final int ZERO = 0;

  public RecordingSettings recording;
  public PreRecordingSettings prerecording;
  public AlarmsSettings.AlarmSettings recordingAlarm;
  public AlarmsSettings.AlarmSettings prerecordingAlarm;
  public TrafficLightChargingSystem trafficLightChargingSystem;
  public LiveStreamingSettings liveStreaming;

  /**
   * Min and max both 255 with zero timing keeps the output steady at full amplitude; getSolidColor
   * builds the same values.
   */
  public Color getUnmutedFrontRed() {
    Color unmutedFrontRed = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 255;
    animation.maximumAmplitude = 255;
    animation.bottomTime = ZERO;
    animation.rampUpTime = ZERO;
    animation.topTime = ZERO;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    unmutedFrontRed.animation = animation;
    unmutedFrontRed.brightness = BRIGHTNESS;
    return unmutedFrontRed;
  }

  /**
   * Same values as getBlinkingColor, swinging between 0 and 255 with 500 at each end.
   */
  public Color getMutedFrontRed() {
    Color mutedFrontRed = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 0;
    animation.maximumAmplitude = 255;
    animation.bottomTime = 500;
    animation.rampUpTime = ZERO;
    animation.topTime = 500;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    mutedFrontRed.animation = animation;
    mutedFrontRed.brightness = BRIGHTNESS;
    return mutedFrontRed;
  }

  /**
   * Both amplitudes are 0 with zero timing, at brightness 64.
   */
  public Color getStandardColor() {
    Color standardColor = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 0;
    animation.maximumAmplitude = 0;
    animation.bottomTime = ZERO;
    animation.rampUpTime = ZERO;
    animation.topTime = ZERO;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    standardColor.animation = animation;
    standardColor.brightness = BRIGHTNESS;
    return standardColor;
  }

  /**
   * Blinking pattern like getMutedFrontRed but with no brightness set.
   */
  public Color getPrerecordingShoulderRed() {
    Color prerecordingShoulderRed = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 0;
    animation.maximumAmplitude = 255;
    animation.bottomTime = 500;
    animation.rampUpTime = ZERO;
    animation.topTime = 500;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    prerecordingShoulderRed.animation = animation;
    return prerecordingShoulderRed;
  }

  /**
   * Green and blue share a fixed 0 amplitude with the same 500 timing, so red is the only channel
   * whose amplitude changes.
   */
  public Color getPrerecordingShoulderGreen() {
    return getPrerecordingDefaultColor();
  }

  public Color getPrerecordingShoulderBlue() {
    return getPrerecordingDefaultColor();
  }

  /**
   * Builds a new instance per call, so the green and blue results are never the same object.
   */
  private Color getPrerecordingDefaultColor() {
    Color color = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 0;
    animation.maximumAmplitude = 0;
    animation.bottomTime = 500;
    animation.rampUpTime = ZERO;
    animation.topTime = 500;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    color.animation = animation;
    return color;
  }

  public Color getBlinkingColor() {
    Color blinkingColor = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 0;
    animation.maximumAmplitude = 255;
    animation.bottomTime = 500;
    animation.rampUpTime = ZERO;
    animation.topTime = 500;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    blinkingColor.animation = animation;
    blinkingColor.brightness = BRIGHTNESS;
    return blinkingColor;
  }

  public Color getSolidColor() {
    Color solidColor = new Color();
    Animation animation = new Animation();
    animation.minimumAmplitude = 255;
    animation.maximumAmplitude = 255;
    animation.bottomTime = ZERO;
    animation.rampUpTime = ZERO;
    animation.topTime = ZERO;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;
    solidColor.animation = animation;
    solidColor.brightness = BRIGHTNESS;
    return solidColor;
  }
}
