package com.albenex.pss.manager.logic.ccaware.model.token;

/**
 * What a SAS token allows on its resource: receiving (listen) or sending (send).
 */
public enum AccessType {
    listen,
    send
}
