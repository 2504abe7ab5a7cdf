/*
 * Holds eSIM provisioning settings: the activation method, which defaults to QR-code scan, its
 * only value; a timeout defaulting to 600; and a confirmation code marked for ellipsis redaction.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;

public class EsimProvisioningConfigAdto {
	public EsimProvisioningActivationMethod activationMethod = EsimProvisioningActivationMethod.qrcode_scan;
	public int timeout = 600;
	@JsonRedact(action=JsonRedactionAction.ELLIPSIS)
	public String confirmationCode;
	
	public EsimProvisioningConfigAdto() {
		
	}
	
	public EsimProvisioningConfigAdto(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}
	
	public static enum EsimProvisioningActivationMethod {
		qrcode_scan;
	}
}
