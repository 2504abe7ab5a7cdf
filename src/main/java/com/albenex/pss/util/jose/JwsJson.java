package com.albenex.pss.util.jose;

import java.util.List;

/**
 * A JSON object that carries its own signatures: the payload that is signed is the object's
 * JSON without its signatures, and each signature is a JWS compact serialization with that
 * payload detached ("header..signature"), one per signer.
 */
public class JwsJson {

    /** The format version of the signed object. */
    public int version;

    /** The signatures, or null before signing. */
    public List<String> signatures;

    protected JwsJson(int version) {
        this.version = version;
    }
}
