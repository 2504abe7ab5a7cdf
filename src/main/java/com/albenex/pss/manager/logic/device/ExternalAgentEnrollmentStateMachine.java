/*
 * Decides, for one device reached through an external agent, whether it must be enrolled with the
 * current VMCA signer certificates or moved to another security mode, and sends the matching
 * command through the shared state machine. Enrollment is checked first and takes priority, so a
 * security mode change is only attempted when no enrollment was chosen. Both decisions compare
 * what the controller reports for the device with the VMCA and Logic settings, and command
 * responses arrive later through handlers.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.certificates.X509PemEncoder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class ExternalAgentEnrollmentStateMachine {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final VmcaStatusChecker vmcaStatusChecker;
    private final ExternalAgentStateMachine stateMachine;
    private final ExternalAgentController controller;
    private final ConfigChangeExternalAgentCommandResponseHandler enrollCmdRespHandler;

    public ExternalAgentEnrollmentStateMachine(Logic logic,
                                               VmcaStatusChecker vmcaStatusChecker,
                                               ExternalAgentStateMachine stateMachine,
                                               ExternalAgentController controller,
                                               ConfigChangeExternalAgentCommandResponseHandler enrollCmdRespHandler) {
        this.logic = logic;
        this.vmcaStatusChecker = vmcaStatusChecker;
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.enrollCmdRespHandler = enrollCmdRespHandler;
    }

    /**
     * Only a VMA configuration change can trigger work here, and the state machine is kicked only
     * when the device's mode no longer matches the target mode.
     */
    public void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        if (changed.vmaConfigChanged
            && isSecurityUpdateRequired(getTargetMode()))
            stateMachine.kick("VMA configuration changed");
    }

    /**
     * Returns true when an enrollment or mode step was chosen. Returns false when nothing was
     * needed or a capability is not allowed. With checkDockCapability set, the mode step also
     * needs dock_security_mode.
     */
    public boolean updateEnrollmentAndSecurityModeIfRequired(boolean checkDockCapability) {
        if (!controller.isCapabilityAllowed(ExternalAgentCapability.vma_enroll))
            return false;
        // Choosing enrollment ends this call, so the security mode is left for a later call.
        if (updateEnrollmentIfRequired())
            return true;
        if (checkDockCapability
            && !controller.isCapabilityAllowed(ExternalAgentCapability.dock_security_mode))
            return false;
        return updateSecurityModeIfRequired();
    }

    /**
     * Certificates are only compared once the VMCA is ready and the configuration asks for device
     * enrollment.
     */
    private boolean updateEnrollmentIfRequired() {
        if (!vmcaStatusChecker.isVmcaReady())
            return false;
        if (!logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices())
            return false;
        if (!isEnrollmentRequired())
            return false;
        requestDeviceEnroll();
        return true;
    }

    private boolean isEnrollmentRequired() {
        CertificatesAdto certificates = controller.getCertificates();
        // A device that has reported no certificates at all is treated as needing enrollment.
        if (certificates == null)
            return true;
        if (certificates.enrolledCas != null) {
            // Each signer is wrapped as an X509CertificateAdto with only its leaf thumbprint set,
            // so both lists share one element type for the thumbprint-only comparator.
            var expectedThumbprints = vmcaStatusChecker.getVmca().getSigners().stream().map(storedCertificateChain -> {
                X509CertificateAdto adto = new X509CertificateAdto();
                adto.thumbprint = storedCertificateChain.getLeafCert().getThumbprint();
                return adto;
            }).toList();
            // Enrollment is required whenever CollectionUtil.areEqual finds the device's enrolled
            // CAs and the current signers unequal.
            return !CollectionUtil.areEqual(expectedThumbprints,
                                            certificates.enrolledCas,
                                            (certA, certB) -> StringUtil.areEqual(certA.thumbprint, certB.thumbprint));
        } else {
            // Without an enrolled CA list, only the VMA root is checked: a missing root or an
            // empty thumbprint means not enrolled.
            X509CertificateAdto vmaRoot = certificates.vmaRoot;
            return (vmaRoot == null) || StringUtil.isEmpty(vmaRoot.thumbprint);
        }
    }

    private boolean updateSecurityModeIfRequired() {
        var targetMode = getTargetMode();
        if (!isSecurityUpdateRequired(targetMode))
            return false;
        requestDeviceSecurityModeUpdate(targetMode);
        return true;
    }

    /**
     * An unenrolled device, with no root thumbprint, never gets a mode change, and neither does
     * one already in the required mode. Example: current NORMAL, required OPEN and a root
     * thumbprint present gives true. Required STRICT instead gives true only while devices should
     * be enrolled.
     */
    private boolean isSecurityUpdateRequired(VmSecurityConfig.VmSecurityMode requiredMode) {
        VmSecurityConfig.VmSecurityMode currentMode = VmSecurityConfig.VmSecurityMode.from(controller.getSecurityMode());
        if (StringUtil.isEmpty(getEnrolledCertificateThumbprint()))
            return false;
        if (currentMode == requiredMode)
            return false;
        return switch (requiredMode) {
            case OPEN -> true;
            case TRIAL, NORMAL, STRICT -> logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices();
        };
    }

    private VmSecurityConfig.VmSecurityMode getTargetMode() {
        var configuredMode = logic.getSettings().getVmSecurityConfig().clientStrictness;
        // STRICT in settings is sent as NORMAL unless the strict mode preview init setting is on.
        // Any other configured mode passes through unchanged.
        if (configuredMode == VmSecurityConfig.VmSecurityMode.STRICT) {
            if (logic.getInitSettings().isVmSecurityDeviceStrictModePreview())
                return VmSecurityConfig.VmSecurityMode.STRICT;
            else
                return VmSecurityConfig.VmSecurityMode.NORMAL;
        } else
            return configuredMode;
    }

    private void requestDeviceSecurityModeUpdate(VmSecurityConfig.VmSecurityMode targetMode) {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null)
            return;
        final ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.SetSecurityMode(controller.getDid(), targetMode);
        stateMachine.sendCommand(cmd, false, new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override
            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                // A null response counts as failure and is only logged. Nothing is retried here.
                if (response == null)
                    LOG.error("Failed to set security mode to %s", targetMode);
            }
        });
    }

    /**
     * Like the mode update, this sends nothing when there is no agent session or the VMCA has no
     * issuing chain.
     */
    private void requestDeviceEnroll() {
        ExternalAgentSession agentSession = controller.getAgentSession();
        if (agentSession == null)
            return;

        LiveCertificateCache vmcaCerts = vmcaStatusChecker.getVmca();
        StoredCertificateChain prioritySigning = vmcaCerts.getIssuing();
        if (prioritySigning == null)
            return;

        var pemEncoder = logic.dependencyResolver().getInstanceOf(X509PemEncoder.class);

        // The issuing chain's leaf is sent separately as the priority certificate, and every
        // signer's leaf goes into the full list. Both are PEM-encoded.
        String priorityPem = pemEncoder.bytesToPem(prioritySigning.getLeafCert().getCertificate());
        List<String> allPem = vmcaCerts.getSigners()
                                       .stream()
                                       .map(signer -> pemEncoder.bytesToPem(signer.getLeafCert().getCertificate()))
                                       .toList();

        String did = controller.getDid();
        final ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaEnroll(did, priorityPem, allPem);
        stateMachine.sendCommand(cmd, false, new ExternalAgentStateMachine.CommandResponseHandler() {
            @Override
            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                // The factory supplies a DeviceConfigChangeCommandResponseHandler bound to the
                // same controller.
                ExternalAgentEnrollmentStateMachine.this.enrollCmdRespHandler.handleResponse(response);
            }
        });
    }

    /**
     * Returns null when either the certificates or their VMA root are missing.
     * isSecurityUpdateRequired treats that the same as an empty thumbprint.
     */
    private String getEnrolledCertificateThumbprint() {
        CertificatesAdto certificates = controller.getCertificates();
        if ((certificates == null) || (certificates.vmaRoot == null))
            return null;
        return certificates.vmaRoot.thumbprint;
    }
}
