/*
 * Groups a dock's identifier with its upgrade, security, certificate and error status as public,
 * schema-annotated fields with no logic of their own.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * No equals or hashCode is defined, so two docks with identical fields still compare by identity.
 */
public class ExternalAgentDockAdto
{
    public @Schema(description = "The unique identifier for this dock") String did;

    public @Schema(description = "Firmware upgrade status") UpgradeStatusAdto upgradeStatus;

    public @Schema(description = "Security related status") ExternalAgentSecurityAdto security;

    public @Schema(description = "Certificates used") CertificatesAdto certificates;

    public @Schema(description = "Error details, if the dock is in error state") ErrorAdto error;
}
