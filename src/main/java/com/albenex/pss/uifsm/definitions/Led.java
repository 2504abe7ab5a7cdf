package com.albenex.pss.uifsm.definitions;

/**
 * An LED of a device, as its red, green and blue channels.
 */
public class Led {
    public Color red;
    public Color green;
    public Color blue;
}
