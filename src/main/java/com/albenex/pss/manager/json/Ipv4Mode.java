package com.albenex.pss.manager.json;

import com.google.gson.annotations.SerializedName;

/**
 * How an interface gets its IPv4 settings: from DHCP, or the static settings given.
 */
public enum Ipv4Mode {
    automatic,
    @SerializedName("static")
    static_
}
