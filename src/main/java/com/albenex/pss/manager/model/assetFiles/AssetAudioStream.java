/*
 * Holds a key and a label, mapped by Gson from JSON names "k" and "l".
 */
package com.albenex.pss.manager.model.assetFiles;

import com.google.gson.annotations.SerializedName;

public class AssetAudioStream {
    @SerializedName("k")
    public String key;

    @SerializedName("l")
    public String label;
}
