package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for the certificate checks between the server and a device (or dock) agent: whether
 * each side verified the other, and, for a check that should be shown as a warning, the error
 * explaining it.
 */
@Schema(description = "Result of the certificate checks between the server and a device agent.")
public class CertificateSecurityResultAdto {

    @Schema(description = "True if the server verified the agent's certificate.")
    public boolean clientVerified;

    @Schema(description = "True if the agent verified the server's certificate.")
    public boolean serverVerified;

    @Schema(description = "Why the server could not verify the agent; only when it should be shown as a warning.")
    public ErrorAdto clientToServerError;

    @Schema(description = "Why the agent could not verify the server; only when it should be shown as a warning.")
    public ErrorAdto serverToClientError;

    @Schema(description = "True if the device still has media to upload, so the problem may hold up its footage.")
    public boolean mediaFilesPending;

    public CertificateSecurityResultAdto() {
    }

    public CertificateSecurityResultAdto(DeviceSecurityStatusEvaluation evaluation, boolean mediaFilesPending) {
        this.clientVerified = evaluation.isClientVerified();
        this.serverVerified = evaluation.isServerVerified();
        if (evaluation.shouldShowClientToServerWarning()) {
            this.clientToServerError = evaluation.getClientToServerError();
        }
        if (evaluation.shouldShowServerToClientWarning()) {
            this.serverToClientError = evaluation.getServerToClientError();
        }
        this.mediaFilesPending = mediaFilesPending;
    }
}
