/*
 * Brings an External Agent device's VMA enrollment and security mode in line with the manager's
 * settings, sending at most one command per call. Enrollment is handled first; the security mode
 * is compared only when no enroll command was sent. Commands go through the shared device state
 * machine; enroll replies merge any returned device configuration into the controller, while
 * security mode replies are only checked for a null result, which is logged.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

/**
 * Coordinates VMA state machine of an External Agent device.
 */
public class ExternalAgentVmaStateMachine {

    private static final Log LOG = Log.makeLog();

    /**
     * Supplies settings, the VMA certificate logic and the VMA configuration adaptor consulted
     * before any command.
     */
    private final Logic logic;
    private final ExternalAgentDeviceStateMachine stateMachine;
    private final ExternalAgentDeviceController controller;

    public ExternalAgentVmaStateMachine(Logic logic, ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
        this.logic = logic;
        this.stateMachine = stateMachine;
        this.controller = controller;
    }

    /**
     * Update device enrollment state and security mode to match the desired configuration.
     */
    public boolean updateEnrollmentAndSecurityModeIfRequired() {
        // Without the vma_enroll capability neither enrollment nor a security mode change is
        // attempted. Returns true only when a command was sent.
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.vma_enroll)) return false;

        // An enroll request ends this call; the security mode is handled on a later one.
        if (updateEnrollmentIfRequired()) return true;
        return updateSecurityModeIfRequired();
    }

    /**
     * Update device enrollment state to match the desired configuration.
     */
    public boolean updateEnrollmentIfRequired() {
        // Already enrolled?
        if (StringUtil.isNotEmpty(controller.getVmaRootCertificateThumbprint())) return false;

        // Can we sign certificates right now?
        if (!logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) return false;

        // Should we enroll devices?
        if (!logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices()) return false;

        // Enroll!
        requestDeviceEnroll();
        return true;
    }

    private boolean updateSecurityModeIfRequired() {
        // Equal modes mean there is nothing to send; the required mode is the strictness from the
        // current VMA security config.
        VmaSecurityConfig.VmaSecurityMode currentMode = controller.getSecurityMode();
        VmaSecurityConfig.VmaSecurityMode requiredMode = logic.getSettings().getVmaSecurityConfig().strictness;
        if (currentMode == requiredMode) return false;

        // Only TRIAL and NORMAL need a VMA signer ready and the enroll policy on; any other
        // required mode is sent without these checks. Example: current NORMAL, required TRIAL,
        // signer not ready: returns false and nothing is sent.
        if (requiredMode == VmaSecurityConfig.VmaSecurityMode.TRIAL || requiredMode == VmaSecurityConfig.VmaSecurityMode.NORMAL) {
            // Can we sign certificates right now?
            if (!logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) return false;

            // Should we enroll devices?
            if (!logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices()) return false;
        }

        requestDeviceSecurityModeUpdate();
        return true;
    }

    private void requestDeviceSecurityModeUpdate() {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null) return;

        // The strictness is read again from settings when the command is built, not passed in from
        // the comparison.
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaSetSecurityMode(controller.getDid(), logic.getSettings().getVmaSecurityConfig().strictness);
        stateMachine.sendCommand(
                cmd, false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        // Only a null reply counts as failure; the logged mode is read from
                        // settings at reply time, and no configuration is merged.
                        if (response == null) {
                            LOG.error("Failed to set security mode to %s", logic.settingsLogic().getSettings().getVmaSecurityConfig().strictness.name());
                        }
                    }
                });
    }

    private void requestDeviceEnroll() {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null) return;

        // Without the VMA root PEM no enroll command is built or sent.
        String pemData = logic.certificateLogic().vmaCertLogic().getVmaRootPem();
        if (pemData == null) return;

        final String did = controller.getDid();
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaEnroll(did, pemData);
        stateMachine.sendCommand(
                cmd, false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        // A reply carrying device configuration is merged into the controller; a
                        // null reply or one without configuration changes nothing.
                        if (response != null && response.deviceConfiguration != null) {
                            controller.mergeConfigurationChanges(response.deviceConfiguration, true);
                        }
                    }
                });
    }
}
