/*
 * Connects configuration creation to agent registration through the shared repository.
 * createAgentConfig builds a configuration, stamps this machine's name on it and stores it under
 * its registration code. registerAgent later looks that code up, takes it out, and asks the
 * certificate provider to sign the agent's request against the expected subject. A code is
 * therefore consumed by the first successful registration.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class TransferAgentManagerImpl implements TransferAgentManager {
    private static final Log LOG = Log.makeLog();

    private final TransferAgentConfigBuilder configBuilder;
    private final TransferAgentMachineInfoProvider machineInfoProvider;
    private final TransferAgentRepository repository;
    private final TransferAgentCertificateProvider certificateProvider;
    /**
     * Yields the registration code that the current registration request presents; registerAgent
     * reads it once per call.
     */
    private final Supplier<String> accessCodeProvider;

    public TransferAgentManagerImpl(TransferAgentConfigBuilder configBuilder, TransferAgentMachineInfoProvider machineInfoProvider,
            TransferAgentRepository repository, TransferAgentCertificateProvider certificateProvider, Supplier<String> accessCodeProvider) {
        this.configBuilder = configBuilder;
        this.machineInfoProvider = machineInfoProvider;
        this.repository = repository;
        this.certificateProvider = certificateProvider;
        this.accessCodeProvider = accessCodeProvider;
    }

    @Override
    public TransferAgentConfiguration createAgentConfig(String username) throws TransferAgentConfigGenerationException {
        TransferAgentConfiguration config = configBuilder.build(username);
        config.machineName = machineInfoProvider.getMachineName();
        repository.addRegistrationCode(config.registrationCode, config);
        LOG.info("Transfer agent %s configuration made for %s", config.agentId, username);
        return config;
    }

    @Override
    public UsbTransferAgentCertificate registerAgent(String csrPem) throws TransferAgentException {
        String code = accessCodeProvider.get();
        TransferAgentConfiguration config;
        // Lookup and removal happen under one lock on the repository, so two concurrent requests
        // with the same code cannot both get the configuration; the second one finds null and
        // fails.
        synchronized (repository) {
            config = repository.getConfiguration(code);
            if (config == null) {
                throw new TransferAgentException("Unknown or used registration code", null);
            }
            repository.removeRegistrationCode(code);
        }
        // The request's subject must be the template with the agent id as common name
        Map<String, String> subject = new LinkedHashMap<>();
        // CN is put first so that, in insertion order, it comes before the template's attributes.
        subject.put("CN", config.agentId.toString());
        subject.putAll(config.csrTemplate);
        try {
            UsbTransferAgentCertificate cert = certificateProvider.getCertificate(config.agentId, subject, csrPem);
            LOG.info("Transfer agent %s registered", config.agentId);
            return cert;
        } catch (TransferAgentException e) {
            // A failed signing leaves the code usable for another try
            repository.addRegistrationCode(code, config);
            throw e;
        }
    }
}
