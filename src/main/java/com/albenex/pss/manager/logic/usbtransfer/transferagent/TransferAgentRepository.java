package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.UUID;

/**
 * The registration codes handed out in transfer agent configurations, each for one agent, until the
 * agent registers with it.
 */
public interface TransferAgentRepository {

    void addRegistrationCode(String registrationCode, TransferAgentConfiguration config);

    boolean hasRegistrationCode(String registrationCode);

    /** The agent the code was made for, or null. */
    UUID getAgentId(String registrationCode);

    /** The configuration the code was made in, or null. */
    TransferAgentConfiguration getConfiguration(String registrationCode);

    /** Takes the code out, once its agent has registered. */
    void removeRegistrationCode(String registrationCode);
}
