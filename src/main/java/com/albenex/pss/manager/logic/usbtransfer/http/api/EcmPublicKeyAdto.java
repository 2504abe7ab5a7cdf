package com.albenex.pss.manager.logic.usbtransfer.http.api;

import com.google.gson.JsonObject;

/**
 * The encrypted content management service's public key for USB transfers: the key as PEM text
 * and the metadata that goes with it, which is passed on to devices unchanged.
 */
public class EcmPublicKeyAdto {
    public String publicKey;
    public JsonObject metadata;

    public EcmPublicKeyAdto() {
    }
}
