/*
 * Read-only JSON holder for a discovery message string, filled by reflective deserialization.
 */
package com.albenex.pss.manager.json;

public class DiscoveryMessage {
    private String msg;

    protected DiscoveryMessage() {}

    public String getMsg() {
        return msg;
    }
}
