package com.albenex.pss.manager.boundary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices the boundary service instances have registered with this grid node, by serial
 * number. Callers that must find and register atomically synchronise on the registry.
 */
public class DeviceSessionRegistry {

    private final Map<String, DeviceSession> sessions = new ConcurrentHashMap<>();

    /** The session of the device; null when it is not registered. */
    public DeviceSession find(String serialNumber) {
        return serialNumber == null ? null : sessions.get(serialNumber);
    }

    /** Registers the session, replacing any for the same serial number. */
    public void register(DeviceSession session) {
        sessions.put(session.getSerialNumber(), session);
    }

    public void unregister(String serialNumber) {
        if (serialNumber != null) {
            sessions.remove(serialNumber);
        }
    }
}
