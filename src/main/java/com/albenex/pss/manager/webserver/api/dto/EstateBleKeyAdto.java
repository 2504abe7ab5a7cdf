/*
 * Holds one key string for the API, and toString shows that key.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class EstateBleKeyAdto {

    public String key;

    @Override
    public String toString() {
        return "EstateBleKeyAdto{" +
           "key='" + key + '\'' +
           '}';
    }
}
