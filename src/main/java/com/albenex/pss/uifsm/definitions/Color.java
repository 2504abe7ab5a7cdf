package com.albenex.pss.uifsm.definitions;

/**
 * One colour channel of an LED: its brightness and how it is animated.
 */
public class Color {
    public int brightness;
    public Animation animation;
}
