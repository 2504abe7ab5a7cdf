package com.albenex.pss.manager.webserver.api.dto;

/**
 * How dock controllers connect to the access control system, as the init settings name it
 * (property value, upper-cased).
 */
public enum AcsConnectorPolicy {
    HTTP_ONLY
}
