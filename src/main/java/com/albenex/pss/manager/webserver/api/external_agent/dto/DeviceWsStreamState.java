/*
 * Declares three lowercase constants naming the possible states of a device stream.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum DeviceWsStreamState {
    available,
    unavailable,
    disabled
}
