/*
 * Holds pairing data for a device assignment: the peripheral config JSON from the BLE and
 * Bluetooth profiles, null when a profile is absent, plus the operator pairing mutex flag.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.UserPairingProfile;

public class AssignDevicePairingInfo {

    final String blePairings;
    final String bluetoothPairings;
    public final boolean hasOperatorPairingMutex;

    public AssignDevicePairingInfo(UserPairingProfile ble, UserPairingProfile bluetooth, boolean hasOperatorPairingMutex) {
        this.blePairings = ble != null ? ble.getPeripheralsConfigJson() : null;
        this.bluetoothPairings = bluetooth != null ? bluetooth.getPeripheralsConfigJson() : null;
        this.hasOperatorPairingMutex = hasOperatorPairingMutex;
    }
}
