package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the bluetooth pairing to be deleted.
 */
public class BluetoothPairingToBeDeleted {

    public long toDeleteCount;
}
