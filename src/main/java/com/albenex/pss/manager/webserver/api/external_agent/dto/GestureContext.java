/*
 * Gesture contexts; MENU is the only value defined.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum GestureContext {
    MENU;
}
