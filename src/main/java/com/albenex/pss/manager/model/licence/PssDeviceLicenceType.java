/*
 * Device licence types; Gson reads both CONNECT and CORE as CONNECT.
 */
package com.albenex.pss.manager.model.licence;

import com.google.gson.annotations.SerializedName;

public enum PssDeviceLicenceType {
    STANDARD,
    @SerializedName(value="CONNECT", alternate="CORE")
    CONNECT,
    UPGRADE
}
