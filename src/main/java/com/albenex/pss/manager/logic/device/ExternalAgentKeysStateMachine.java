/*
 * Decides whether a docked External Agent device still lacks a footage-signing certificate or a
 * client certificate and, if so, asks the device to generate one. Callers use
 * updateDeviceKeysIfRequired, which sends at most one GenerateCertificate command per call and
 * tries signing before client. Each request first records the expected key spec on the agent
 * session, then sends the command through the shared device state machine and merges any device
 * configuration the reply carries. A system config change with a changed VM CA kicks the state
 * machine while either certificate is still missing.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

/**
 * Coordinates signing and client certificate generation of an External Agent device.
 */
public class ExternalAgentKeysStateMachine {

    /**
     * Supplies the init settings and the certificate logic that says whether signing is possible
     * right now and builds the key specs.
     */
    private final Logic logic;
    /**
     * Shared per-device state machine, used both to send commands and to be kicked when key work
     * may be pending.
     */
    private final ExternalAgentDeviceStateMachine stateMachine;
    private final ExternalAgentDeviceController controller;

    public ExternalAgentKeysStateMachine(Logic logic, ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
        this.logic = logic;
        this.stateMachine = stateMachine;
        this.controller = controller;
    }

    /**
     * Kick keys generation when VMA CA changes.
     */
    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        // Kicks only when the device is docked and at least one of the two thumbprints is null; a
        // device holding both certificates is left alone even when the VM CA changed.
        if (changed.vmCaChanged && controller.isDocked()
                && (controller.getSigningCertificateThumbprint() == null || controller.getClientCertificateThumbprint() == null)) {
            stateMachine.kick("VMCA changed");
        }
    }

    /**
     * Update device keys to match the desired configuration.
     */
    public boolean updateDeviceKeysIfRequired() {
        // Returns true only when a command was sent. Docked state, the generate_certificate
        // capability and a live agent session are required before either certificate is
        // considered.
        if (!controller.isDocked()) return false;
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.generate_certificate)) return false;
        if (controller.getAgentSession() == null) return false;
        // The || short-circuits, so a sent signing request postpones the client certificate to a
        // later call. Example: both thumbprints null and both signers ready sends only the signing
        // command now.
        return updateFootageSigningKeysIfRequired() || updateClientCertificateIfRequired();
    }

    private boolean updateFootageSigningKeysIfRequired() {
        // Needs the file_signing capability, no signing thumbprint yet and a footage signer able
        // to sign now; any miss returns false so the caller may go on to the client certificate.
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.file_signing)) return false;
        String signingThumbprint = controller.getSigningCertificateThumbprint();
        if (signingThumbprint != null) return false;
        boolean canSignRightNow = logic.certificateLogic().footageSigningCertLogic().canSignCertificatesRightNow();
        if (!canSignRightNow) return false;
        requestGenerateSigningKey();
        return true;
    }

    private void requestGenerateSigningKey() {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null) return;

        // The spec is built by the footage signing logic from the device id and serial number.
        GenerateKeySpecAdto keySpec = logic.certificateLogic().footageSigningCertLogic().createDeviceCertCreationSpec(controller.getDid(), controller.getSerialNumber());
        final String did = controller.getDid();
        // Recorded on the session before the command is sent, so the session already holds the
        // expected spec for this device and purpose when the device answers.
        controller.getAgentSession().setExpectedKeySpec(did, GenerateCertificatePurpose.signing, keySpec);

        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GenerateCertificate(did, GenerateCertificatePurpose.signing, keySpec);
        stateMachine.sendCommand(
                cmd, false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        // A null reply, or one without device configuration, merges nothing, so
                        // this reply leaves the controller's configuration unchanged.
                        if (response != null && response.deviceConfiguration != null) {
                            controller.mergeConfigurationChanges(response.deviceConfiguration, true);
                        }
                    }
                });
    }

    private boolean updateClientCertificateIfRequired() {
        // Client certificates require the VMA security model and client certificates both enabled
        // in init settings, then the client_certificate capability, no client thumbprint yet and a
        // VMA signer ready to sign.
        if (!logic.getInitSettings().isVmaSecurityModelEnabled()) return false;
        if (!logic.getInitSettings().getEnableClientCertificates()) return false;

        if (!controller.isCapabilityAllowed(ExternalAgentCapability.client_certificate)) return false;
        String clientThumbprint = controller.getClientCertificateThumbprint();
        if (clientThumbprint != null) return false;
        boolean canSignRightNow = logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false);
        if (!canSignRightNow) return false;
        requestGenerateClientKey();
        return true;
    }

    private void requestGenerateClientKey() {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null) return;

        GenerateKeySpecAdto keySpec = logic.certificateLogic().vmaCertLogic().createDeviceClientCertCreationSpec(controller.getDid(), controller.getSerialNumber());
        final String did = controller.getDid();
        // Same order as the signing path, with purpose client: spec recorded on the session, then
        // the command sent.
        controller.getAgentSession().setExpectedKeySpec(did, GenerateCertificatePurpose.client, keySpec);

        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GenerateCertificate(did, GenerateCertificatePurpose.client, keySpec);
        stateMachine.sendCommand(
                cmd, false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        if (response != null && response.deviceConfiguration != null) {
                            // Only a reply carrying device configuration is merged; otherwise
                            // nothing changes.
                            controller.mergeConfigurationChanges(response.deviceConfiguration, true);
                        }
                    }
                });
    }
}
