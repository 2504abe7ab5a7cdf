/*
 * Keeps each issued registration code with its configuration in a ConcurrentHashMap, so calls from
 * several request threads need no extra locking. Nothing survives a server restart.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registration codes kept in memory: a configuration must be used before the server restarts.
 */
public class TransferAgentInMemoryRepository implements TransferAgentRepository {
    private final Map<String, TransferAgentConfiguration> codes = new ConcurrentHashMap<>();

    @Override
    public void addRegistrationCode(String registrationCode, TransferAgentConfiguration config) {
        // Adding a code that is already present replaces its configuration; ConcurrentHashMap
        // rejects a null code or configuration with a NullPointerException.
        codes.put(registrationCode, config);
    }

    @Override
    public boolean hasRegistrationCode(String registrationCode) {
        // The null checks here and below are needed because ConcurrentHashMap throws on a null key
        // instead of returning false or null.
        return registrationCode != null && codes.containsKey(registrationCode);
    }

    @Override
    public UUID getAgentId(String registrationCode) {
        TransferAgentConfiguration c = getConfiguration(registrationCode);
        return c == null ? null : c.agentId;
    }

    @Override
    public TransferAgentConfiguration getConfiguration(String registrationCode) {
        return registrationCode == null ? null : codes.get(registrationCode);
    }

    @Override
    public void removeRegistrationCode(String registrationCode) {
        if (registrationCode != null) {
            codes.remove(registrationCode);
        }
    }
}
