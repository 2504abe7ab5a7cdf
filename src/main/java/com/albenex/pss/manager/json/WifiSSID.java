/*
 * Wraps raw SSID bytes so names that are not valid text are kept exactly. Equality and hashing
 * compare the bytes after NetworkHelper.normalizeSsidApostrophes, and ordering compares the
 * StringUtil.fromUtf8WithHex rendering. The nested Adapter lets Gson write the bytes as an array
 * of 0-255 integers and read them back.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.util.NetworkHelper;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Binary safe SSID storage class.
 * <p>
 * Equality and hashing ignore differences in apostrophe characters.
 */
public class WifiSSID implements Serializable, Comparable<WifiSSID> {

    private static final long serialVersionUID = -4143190321710373101L;

    private byte[] ssid;

    public WifiSSID(byte[] ssid) {
        // The assert runs only when assertions are enabled; otherwise a null array is stored as
        // given.
        assert(ssid != null);
        this.ssid = ssid;
    }

    /**
     * Get the byte array held by this WifiSSID.
     * Does not copy prior to returning.
     */
    public byte[] getBytes() {
        return ssid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WifiSSID)) {
            return false;
        }
        // Both sides are normalized on every call, and hashCode uses the same normalization, so
        // equal SSIDs get equal hashes as hash-based collections need.
        byte[] thisNormalized = NetworkHelper.normalizeSsidApostrophes(this.ssid);
        byte[] otherNormalized = NetworkHelper.normalizeSsidApostrophes(((WifiSSID)obj).ssid);
        return Arrays.equals(otherNormalized, thisNormalized);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(NetworkHelper.normalizeSsidApostrophes(this.ssid));
    }

    @Override
    public int compareTo(WifiSSID rhs) {
        // Ordering follows the rendered strings, not the raw byte values.
        return this.toString().compareTo(rhs.toString());
    }

    @Override
    public String toString() {
        return StringUtil.fromUtf8WithHex(this.ssid);
    }

    /**
     * JsonAdapter for storing a WifiSSID as a sequence of unsigned ints.
     */
    public static class Adapter implements JsonSerializer<WifiSSID>, JsonDeserializer<WifiSSID> {

        /**
         * The TypeToken captures int[] so context.deserialize knows what type to produce from the
         * JSON array.
         */
        public static final Type intArrayType = new TypeToken<int[]>(){}.getType();

        public Adapter() {
        }

        @Override
        public JsonElement serialize(WifiSSID src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(byteArrayToUnsignedIntArray(src.ssid));
        }

        @Override
        public WifiSSID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            int ssid[] = context.deserialize(json, intArrayType);
            return new WifiSSID(intArrayToByteArray(ssid));
        }

        private int[] byteArrayToUnsignedIntArray(byte[] ssid) {
            if (ssid == null) {
                return null;
            }
            int[] result = new int[ssid.length];
            for (int i = 0; i < ssid.length; ++i) {
                // Masking turns Java's signed bytes into 0-255, e.g. byte -1 becomes 255; without
                // it the JSON would hold negative numbers.
                result[i] = (int)ssid[i] & 0xFF;
            }
            return result;
        }

        private byte[] intArrayToByteArray(int[] ssid) {
            if (ssid == null) {
                return null;
            }
            byte[] result = new byte[ssid.length];
            for (int i = 0; i < ssid.length; ++i) {
                // The cast keeps the low 8 bits, so 255 becomes byte -1 and a
                // serialize-then-deserialize round trip restores the original bytes.
                result[i] = (byte)ssid[i];
            }
            return result;
        }
    }
}
