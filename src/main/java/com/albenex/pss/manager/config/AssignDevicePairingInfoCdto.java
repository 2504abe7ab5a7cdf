package com.albenex.pss.manager.config;

/**
 * Pairing information sent to a device with an assignment.
 */
public class AssignDevicePairingInfoCdto {
    /** True if the operator's pairing is exclusive to one device at a time. */
    public boolean hasOperatorPairingMutex;
}
