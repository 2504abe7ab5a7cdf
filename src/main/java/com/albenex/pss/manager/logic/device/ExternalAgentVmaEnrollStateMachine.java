/*
 * Drives VMA enrolment and security-mode changes on a device through the shared agent state
 * machine. updateEnrollmentAndSecurityModeIfRequired first enrols a device that has no VMA root
 * certificate by sending the root PEM. Only once the device reports a root thumbprint does it
 * compare the device's security mode with a target mode taken from settings, and send a set-mode
 * command if they differ. systemConfigChanged kicks the state machine when a VMA config change
 * makes a mode update necessary. Each call sends at most one command.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class ExternalAgentVmaEnrollStateMachine {

  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final ExternalAgentStateMachine stateMachine;
  private final ExternalAgentController controller;
  private final ConfigChangeExternalAgentCommandResponseHandler vmaEnrollCmdRespHandler;

  public ExternalAgentVmaEnrollStateMachine(
      Logic logic,
      ExternalAgentStateMachine stateMachine,
      ExternalAgentController controller,
      ConfigChangeExternalAgentCommandResponseHandler vmaEnrollCmdRespHandler) {
    this.logic = logic;
    this.stateMachine = stateMachine;
    this.controller = controller;
    this.vmaEnrollCmdRespHandler = vmaEnrollCmdRespHandler;
  }

  /**
   * Only the vmaConfigChanged flag is looked at; all other changes are ignored by this class.
   */
  public void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
    if (changed.vmaConfigChanged) {
      VmaSecurityConfig.VmaSecurityMode mode = getTargetMode();
      if (isSecurityUpdateRequired(mode)) {
        stateMachine.kick("VMA configuration changed");
      }
    }
  }

  /**
   * Returns true when a command was sent. When the flag is true, a dock without the
   * dock_security_mode capability can still be enrolled but never gets a mode update.
   */
  public boolean updateEnrollmentAndSecurityModeIfRequired(
      boolean shouldCheckIfDockHasNewEnoughFirmwareForSecurityMode) {
    if (!this.controller.isCapabilityAllowed(ExternalAgentCapability.vma_enroll)) {
      return false;
    }

    // Enrolment wins, and the mode is left alone in the same pass. Mode updates need a root
    // thumbprint, so they wait until the enrolment shows up in the device's certificates.
    if (updateEnrollmentIfRequired()) {
      return true;
    }

    if (shouldCheckIfDockHasNewEnoughFirmwareForSecurityMode
        && !this.controller.isCapabilityAllowed(ExternalAgentCapability.dock_security_mode)) {
      return false;
    }

    return updateSecurityModeIfRequired();
  }

  /**
   * Enrols only when all hold: the device has no root thumbprint, the cert logic can enrol, the
   * configuration says devices should be enrolled, an agent session exists and a root PEM is
   * available.
   */
  private boolean updateEnrollmentIfRequired() {
    if (StringUtil.isNotEmpty(getVmaRootCertificateThumbprint())) {
      return false;
    }

    if (!this.logic.certificateLogic().vmaCertLogic().canEnrollDevice()) {
      return false;
    }

    if (!this.logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices()) {
      return false;
    }

    if (this.controller.getAgentSession() == null
        || this.logic.certificateLogic().vmaCertLogic().getVmaRootPem() == null) {
      return false;
    }

    requestDeviceEnroll();
    return true;
  }

  private boolean updateSecurityModeIfRequired() {
    VmaSecurityConfig.VmaSecurityMode targetMode = getTargetMode();
    if (!isSecurityUpdateRequired(targetMode)) {
      return false;
    }
    requestDeviceSecurityModeUpdate(targetMode);
    return true;
  }

  /**
   * Example: a device in NORMAL with target OPEN always needs an update, while a device in OPEN
   * with target STRICT needs one only if shouldEnrollDevices. A device with no root thumbprint
   * never needs one.
   */
  private boolean isSecurityUpdateRequired(VmaSecurityConfig.VmaSecurityMode mode) {
    VmaSecurityConfig.VmaSecurityMode securityMode = this.controller.getSecurityMode();
    if (StringUtil.isEmpty(getVmaRootCertificateThumbprint())) {
      return false;
    }

    if (securityMode == mode) {
      return false;
    }

    return switch (mode) {
      case NORMAL, TRIAL, STRICT -> this.logic.vmaLogic()
          .getConfigurationAdaptor()
          .shouldEnrollDevices();
      case OPEN -> true;
    };
  }

  /**
   * A configured STRICT becomes NORMAL unless the init settings enable the strict-mode preview;
   * every other configured mode is returned unchanged.
   */
  private VmaSecurityConfig.VmaSecurityMode getTargetMode() {
    final VmaSecurityConfig.VmaSecurityMode configuredMode =
        this.logic.getSettings().getVmaSecurityConfig().clientStrictness;
    if (configuredMode == VmaSecurityConfig.VmaSecurityMode.STRICT) {
      return (this.logic.getInitSettings().isVmaDeviceStrictModePreview())
          ? VmaSecurityConfig.VmaSecurityMode.STRICT
          : VmaSecurityConfig.VmaSecurityMode.NORMAL;
    } else {
      return configuredMode;
    }
  }

  /**
   * A null response is only logged as a failure; no retry is made here, so a later pass that still
   * finds the mode different will send the command again.
   */
  private void requestDeviceSecurityModeUpdate(final VmaSecurityConfig.VmaSecurityMode targetMode) {
    ExternalAgentSession agentSession = this.controller.getAgentSession();
    if (agentSession == null) {
      return;
    }

    ExternalAgentCommandAdto cmd =
        ExternalAgentCommandAdto.VmaSetSecurityMode(this.controller.getDid(), targetMode);
    this.stateMachine.sendCommand(
        cmd,
        false,
        new ExternalAgentStateMachine.CommandResponseHandler() {
          @Override
          public void handleResponse(ExternalAgentCommandResponseAdto response) {
            if (response == null) {
              LOG.error("Failed to set security mode to %s", targetMode);
            }
          }
        });
  }

  private void requestDeviceEnroll() {
    ExternalAgentSession agentSession = this.controller.getAgentSession();
    if (agentSession == null) {
      return;
    }

    // The PEM is read again at send time; if it is now null, nothing is sent even though
    // updateEnrollmentIfRequired already returned true.
    String pemData = this.logic.certificateLogic().vmaCertLogic().getVmaRootPem();
    if (pemData == null) {
      return;
    }

    final String did = this.controller.getDid();
    ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaEnroll(did, pemData);
    this.stateMachine.sendCommand(
        cmd,
        false,
        new ExternalAgentStateMachine.CommandResponseHandler() {
          @Override
          public void handleResponse(ExternalAgentCommandResponseAdto response) {
            ExternalAgentVmaEnrollStateMachine.this.vmaEnrollCmdRespHandler.handleResponse(response);
          }
        });
  }

  /**
   * Returns null when no certificates are reported or there is no VMA root entry; both callers
   * treat null and empty alike as not enrolled.
   */
  private String getVmaRootCertificateThumbprint() {
    CertificatesAdto certificates = this.controller.getCertificates();
    if (certificates == null || certificates.vmaRoot == null) {
      return null;
    }
    return certificates.vmaRoot.thumbprint;
  }
}
