package com.albenex.pss.manager.config;

/**
 * An operator assignment waiting to be sent to a device with its configuration.
 */
public class PendingOperatorAssignmentCdto {
}
