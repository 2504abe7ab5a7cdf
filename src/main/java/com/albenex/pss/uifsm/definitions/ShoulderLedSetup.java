/*
 * Serves as the engine section, through recording, and as a factory of LED channel presets. Each
 * getter builds a new Color with a new Animation. The presets share brightness 64 and start
 * position BOTTOM and differ only in amplitudes and times. The caller builds the recording tree
 * from these presets and stores it in recording.
 */
package com.albenex.pss.uifsm.definitions;

public class ShoulderLedSetup {

  // Private Constants
  private static final String START_POS = "BOTTOM";
  private static final int BRIGHTNESS = 64;
  private static final int ZERO = 0;

  public RecordingSettings recording;

  public Color getUnmutedFrontRed() {

    Color unmutedFrontRed = new Color();
    Animation animation = new Animation();

    // Minimum and maximum are both 255 with all times zero, so the channel stays at full amplitude
    // and does not animate.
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

  public Color getMutedFrontRed() {

    Color mutedFrontRed = new Color();
    Animation animation = new Animation();

    // Swings between 0 and 255 with 500 at the bottom and 500 at the top and no ramps, giving an
    // on/off blink with equal halves.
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

  public Color getStandardColor() {

    Color standardColor = new Color();
    Animation animation = new Animation();

    // Both amplitudes are zero, so the channel stays off even though brightness is 64.
    animation.minimumAmplitude = ZERO;
    animation.maximumAmplitude = ZERO;
    animation.bottomTime = ZERO;
    animation.rampUpTime = ZERO;
    animation.topTime = ZERO;
    animation.rampDownTime = ZERO;
    animation.startPos = START_POS;

    standardColor.animation = animation;
    standardColor.brightness = BRIGHTNESS;

    return standardColor;
  }
}
