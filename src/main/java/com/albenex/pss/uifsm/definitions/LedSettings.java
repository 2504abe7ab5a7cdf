package com.albenex.pss.uifsm.definitions;

/**
 * The front and shoulder LEDs of a device in one state.
 */
public class LedSettings {
    public Led front;
    public Led shoulder;
}
