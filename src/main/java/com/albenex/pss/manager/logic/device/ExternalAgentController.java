package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

/**
 * What the certificate and enrollment state machines need of the thing an agent speaks for: a
 * device or a dock controller.
 */
public interface ExternalAgentController {
	ExternalAgentSession getAgentSession();

	String getDid();

	String getSerialNumber();

	CertificatesAdto getCertificates();

	boolean isCapabilityAllowed(ExternalAgentCapability capability);

	boolean isCapableOfGeneratingClientCertificate();

	ClientCertificateValidateResult getClientCertificateValidateResult();

	boolean isDocked();

	VmaSecurityConfig.VmaSecurityMode getSecurityMode();
}
