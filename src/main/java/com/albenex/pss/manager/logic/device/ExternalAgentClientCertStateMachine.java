package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.Logic;

/**
 * Keeps a device's client certificate (the one it authenticates to the server with) issued by
 * the server's VMA CA, as the VMA client certificate machine does, for a device state machine.
 */
public class ExternalAgentClientCertStateMachine extends ExternalAgentVmaClientCertStateMachine {
	public ExternalAgentClientCertStateMachine(Logic logic, VmcaStatusChecker vmcaStatusChecker, ExternalAgentStateMachine stateMachine,
			ExternalAgentDeviceController controller, ConfigChangeExternalAgentCommandResponseHandler responseHandler) {
		super(logic, stateMachine, controller, responseHandler);
	}
}
