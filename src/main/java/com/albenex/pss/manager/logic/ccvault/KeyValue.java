package com.albenex.pss.manager.logic.ccvault;

/**
 * A name and value pair in a vault message, such as an HTTP header to send with a chunk upload.
 */
public class KeyValue {
    public String key;
    public String value;

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
