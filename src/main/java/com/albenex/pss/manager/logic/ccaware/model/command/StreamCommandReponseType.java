package com.albenex.pss.manager.logic.ccaware.model.command;

/**
 * The kind of a message sent back to the Aware service about a stream command.
 */
public enum StreamCommandReponseType {
    CommandResponse
}
