/*
 * Lists the wifi security modes; VALID holds four of the seven constants, leaving out unknown,
 * unsupported and wep.
 */
package com.albenex.pss.manager.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum WifiSecurity {
    unknown,
    unsupported,
    wpa2_psk,
    wpa_psk,
    wep,
    open,
    wpa2_peap_mschapv2;

    public static WifiSecurity[] VALID = new WifiSecurity[] {
            WifiSecurity.wpa2_psk,
            WifiSecurity.wpa_psk,
            WifiSecurity.open,
            WifiSecurity.wpa2_peap_mschapv2};

    @Override
    public String toString() {
        // Display form uses hyphens, e.g. wpa2_psk prints as "wpa2-psk".
        return this.name().replace('_', '-');
    }

    public static class Adapter implements JsonDeserializer<WifiSecurity> {

        public Adapter() {
        }

        @Override
        public WifiSecurity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // valueOf needs the exact constant name with underscores; "wpa2-psk" or any other
                // unrecognised string maps to unknown instead of failing the whole parse.
                return WifiSecurity.valueOf(json.getAsString());
            }
            catch (IllegalArgumentException e) {
                return WifiSecurity.unknown;
            }
        }
    }
}
