package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Model object.
 *
 * Defines the gesture types that compose a gesture sequence.
 */
public enum GestureType {

    /**
     * A sequence step pairs a button with one of these types, such as SLIDE with SLIDE_UP.
     */
    CLICK,
    HOLD,
    DOUBLE_CLICK,
    SLIDE_UP,
    SLIDE_DOWN;

}
