/*
 * Immutable value for one beacon: address, name, no-record-zone flag and minimum RSSI. Gson reads
 * and writes minRssiDbm under the JSON key nrz_min_rssi.
 */
package com.albenex.pss.manager.logic.beacon;

import com.google.gson.annotations.SerializedName;

public class Beacon {
    public final String address;
    @SerializedName("nrz_min_rssi")
    public final Integer minRssiDbm;
    public final String name;
    public final Boolean nrz;

    public Beacon(String address, Integer minRssiDbm, String name, Boolean nrz) {
        this.address = address;
        this.minRssiDbm = minRssiDbm;
        this.name = name;
        this.nrz = nrz;
    }
}
