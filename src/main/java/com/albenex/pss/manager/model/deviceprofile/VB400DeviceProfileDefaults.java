/*
 * Keeps a default name-filter regex for each Bluetooth radio type; the static lookup builds a
 * fresh instance on every call, so it always reads these built-in values.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;

import java.util.Map;

public class VB400DeviceProfileDefaults implements GsonObjectWithAdvancedSerialization {

    public Map<DeviceBluetoothRadioType, String> radioFilterNameRegex = Map.of(
        DeviceBluetoothRadioType.NONE, "",
        DeviceBluetoothRadioType.TETRA, "^(MTP|MXP).*$",
        DeviceBluetoothRadioType.MOTOTRBO, "^(Motorola|Trbo).*$",
        DeviceBluetoothRadioType.APX, "^(APX|MOT-).*$"
    );
    
    public static String defaultRegexFor(DeviceBluetoothRadioType type) {
        // Types without an entry fall back to the empty string, the same value NONE maps to.
        return new VB400DeviceProfileDefaults().radioFilterNameRegex.getOrDefault(type, "");
    }
    
}
