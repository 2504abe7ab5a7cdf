/*
 * Decides when a docked device should be asked to generate a new client certificate, and sends
 * that command through the shared agent state machine. vdsCvmConnected kicks the state machine
 * only when every readiness check passes. updateAgentClientCertIfRequired requests a new key when
 * the device reports no client certificate, or when its verified certificate expires within the
 * configured minimum number of days. The expected key spec is stored on the agent session before
 * the command goes out. The response is passed to the config-change response handler.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

public class ExternalAgentVmaClientCertStateMachine {

  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final ExternalAgentStateMachine stateMachine;
  private final ExternalAgentController controller;
  private final ConfigChangeExternalAgentCommandResponseHandler configChangeFromCmdResponseHandler;

  public ExternalAgentVmaClientCertStateMachine(
      Logic logic,
      ExternalAgentStateMachine stateMachine,
      ExternalAgentController controller,
      ConfigChangeExternalAgentCommandResponseHandler configChangeFromCmdResponseHandler) {
    this.logic = logic;
    this.stateMachine = stateMachine;
    this.controller = controller;
    this.configChangeFromCmdResponseHandler = configChangeFromCmdResponseHandler;
  }

  /**
   * Does nothing unless isReadyForClientCertificate holds, so no pass is started while
   * certificates can't be signed.
   */
  public void vdsCvmConnected() {
    if (!isReadyForClientCertificate()) {
      return;
    }

    stateMachine.kick("cvm ready for issuing client certificates");
  }

  /**
   * Returns true only when a generate command was requested. A certificate whose validation result
   * is missing or unverified is not renewed here.
   */
  public boolean updateAgentClientCertIfRequired() {
    // if there is no client cert...
    if (isReadyForClientCertificate() && this.controller.getAgentSession() != null) {
      String clientThumbprint = getClientCertificateThumbprint();
      if (clientThumbprint == null) {
        requestGenerateClientKey();
        return true;
      }

      // if the cert is due to expire then update it...
      ClientCertificateValidateResult clientCertificateValidateResult =
          this.controller.getClientCertificateValidateResult();
      if (clientCertificateValidateResult != null && clientCertificateValidateResult.verified()) {
        X509Certificate certificate = clientCertificateValidateResult.certificate();

        // Example: with a minimum of 30 days at instant T, a certificate that expires at T+29 days
        // falls before the threshold and is renewed, while one that expires at T+31 days is kept.
        Instant expiryThreshold =
            DateUtil.getInstantMs()
                .plus(
                    Duration.ofDays(
                        this.logic
                            .getInitSettings()
                            .getVMADeviceClientCertificateMinimumLengthDays()));
        // Converted to Date because X509Certificate.getNotAfter returns a Date to compare against.
        Date expiryThresholdDate = new Date(expiryThreshold.toEpochMilli());

        if (certificate.getNotAfter().before(expiryThresholdDate)) {
          LOG.info(
              "DEV %s client certificate will expire %s (threshold is %s), requesting a new one",
              controller.getDid(), certificate.getNotAfter(), expiryThresholdDate);
          requestGenerateClientKey();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Ready only when all hold: the device is docked and can generate client certificates, the init
   * settings enable both the security model and client certificates, and the VMA cert logic can
   * sign right now.
   */
  private boolean isReadyForClientCertificate() {
    if (!this.controller.isDocked()
        || !this.controller.isCapableOfGeneratingClientCertificate()
        || !isVmexConfiguredForSecurity()) {
      return false;
    }

    if (!this.logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) {
      return false;
    }

    return true;
  }

  /**
   * Without an agent session no spec is stored and no command is sent.
   */
  private void requestGenerateClientKey() {
    ExternalAgentSession agentSession = this.controller.getAgentSession();
    if (agentSession == null) {
      return;
    }

    String did = this.controller.getDid();

    GenerateKeySpecAdto keySpec =
        this.logic
            .certificateLogic()
            .vmaCertLogic()
            .createDeviceClientCertCreationSpec(did, this.controller.getSerialNumber());
    // Recorded before sendCommand, so it is already set on the session by the time the response
    // arrives.
    this.controller
        .getAgentSession()
        .setExpectedKeySpec(did, GenerateCertificatePurpose.client, keySpec);

    ExternalAgentCommandAdto cmd =
        ExternalAgentCommandAdto.GenerateCertificate(
            did, GenerateCertificatePurpose.client, keySpec);
    this.stateMachine.sendCommand(
        cmd,
        false,
        new ExternalAgentStateMachine.CommandResponseHandler() {
          @Override
          public void handleResponse(ExternalAgentCommandResponseAdto response) {
            ExternalAgentVmaClientCertStateMachine.this.configChangeFromCmdResponseHandler
                .handleResponse(response);
          }
        });
  }

  /**
   * Returns null when no certificates are reported or none of them is a client certificate;
   * updateAgentClientCertIfRequired treats that as the case that needs a new key.
   */
  private String getClientCertificateThumbprint() {
    CertificatesAdto certificates = this.controller.getCertificates();
    if (certificates == null || certificates.client == null) {
      return null;
    }
    return certificates.client.thumbprint;
  }

  private boolean isVmexConfiguredForSecurity() {
    return this.logic.getInitSettings().isVmaSecurityModelEnabled()
        && this.logic.getInitSettings().getEnableClientCertificates();
  }
}
