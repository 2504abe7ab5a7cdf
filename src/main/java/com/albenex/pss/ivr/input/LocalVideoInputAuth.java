/*
 * Holds a user name and password and renders them as an HTTP Basic authorization value.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

public class LocalVideoInputAuth {
    public final String userName;
    public final String password;

    public LocalVideoInputAuth(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String toBasicAuthHeader() {
        // The pair is joined as user:password and encoded as US-ASCII bytes before Base64
        // conversion.
        return "Basic " + StringUtil.toBase64((userName + ":" + password).getBytes(StandardCharsets.US_ASCII));
    }
}
