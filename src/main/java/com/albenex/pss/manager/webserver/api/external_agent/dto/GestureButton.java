package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Model object.
 *
 * Defines the gesture buttons that compose a gesture sequence.
 */
public enum GestureButton {
    /**
     * SLIDE appears here as a button, while its directions are expressed separately as gesture
     * types.
     */
    A, B, C, F, USB, SLIDE;
}
