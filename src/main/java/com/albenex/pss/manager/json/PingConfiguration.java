package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Connection checking for one connection: whether the device pings to check that the connection
 * works (on by default) and how often.
 */
public class PingConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public ConnectionHandle connection;
    public boolean enabled = true;
    public Integer intervalSecs;

    public PingConfiguration(ConnectionHandle connection) {
        this.connection = connection;
    }
}
