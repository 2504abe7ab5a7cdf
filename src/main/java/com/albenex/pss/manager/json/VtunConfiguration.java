package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The device's tunnel (vtun) to a server; the server only ever sends it disabled.
 */
public class VtunConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;

    public static VtunConfiguration disabled() {
        return new VtunConfiguration();
    }
}
