package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;

/**
 * Makes transfer agent configurations and registers the agents installed with them.
 */
public interface TransferAgentManager {

    /** A new configuration for one agent, made for the user; its registration code is kept until used. */
    TransferAgentConfiguration createAgentConfig(String username) throws TransferAgentConfigGenerationException;

    /**
     * Registers the agent whose registration code the request carries (its access code): signs its
     * certificate request and uses the code up.
     */
    UsbTransferAgentCertificate registerAgent(String csrPem) throws TransferAgentException;
}
