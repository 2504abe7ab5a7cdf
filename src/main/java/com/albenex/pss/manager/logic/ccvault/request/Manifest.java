package com.albenex.pss.manager.logic.ccvault.request;

import com.google.gson.annotations.SerializedName;

/**
 * The signed upload manifest of an upload request, as the three encoded parts of its JWS
 * (flattened JSON serialization: protected header, payload and signature).
 */
public class Manifest {
    @SerializedName("protected")
    public String _protected;
    public String payload;
    public String signature;

    public Manifest() {
    }
}
