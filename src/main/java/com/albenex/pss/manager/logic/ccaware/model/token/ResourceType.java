package com.albenex.pss.manager.logic.ccaware.model.token;

/**
 * The kind of cloud resource a SAS token is asked for.
 */
public enum ResourceType {
    servicebus
}
