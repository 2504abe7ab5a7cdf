/*
 * Carries a beacon's settings for the API; fromJsonEntry copies four fields of a Beacon into a new
 * instance, reading minRssiDbm into minRssi.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.beacon.Beacon;

import io.swagger.v3.oas.annotations.media.Schema;

public class BeaconAdto {

    @Schema(description = "MAC address of the beacon device")
    public String macAddress;

    @Schema(description = "Minimum RSSI signal-strength threshold")
    public Integer minRssi;

    @Schema(description = "Beacon name")
    public String name;

    @Schema(description = "Whether this beacon is a no record zone")
    public Boolean nrz;

    /**
     * There is no null check on entry, so a null Beacon throws NullPointerException.
     */
    public static BeaconAdto fromJsonEntry( Beacon entry ) {
        BeaconAdto dto = new BeaconAdto();
        dto.macAddress = entry.address;
        dto.minRssi = entry.minRssiDbm;
        dto.name = entry.name;
        dto.nrz = entry.nrz;
        return dto;
    }
}
