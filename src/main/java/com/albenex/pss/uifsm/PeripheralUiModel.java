package com.albenex.pss.uifsm;

/**
 * The user interface state machine of a peripheral (such as a USB camera) for one device layout.
 */
public class PeripheralUiModel {
}
