/*
 * JSON request body holding only a device identifier string.
 */
package com.albenex.pss.manager.json;

public class DevagentOpenRequestAdto {
    public String did;
}
