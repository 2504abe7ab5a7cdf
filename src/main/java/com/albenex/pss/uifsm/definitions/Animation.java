package com.albenex.pss.uifsm.definitions;

/**
 * How an LED colour pulses: the amplitude range, the time spent at the bottom, ramping up, at the
 * top and ramping down, and where in that cycle it starts (such as BOTTOM).
 */
public class Animation {
    public int minimumAmplitude;
    public int maximumAmplitude;
    public int bottomTime;
    public int rampUpTime;
    public int topTime;
    public int rampDownTime;
    public String startPos;
}
