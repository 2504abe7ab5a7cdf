/*
 * Drives security setup for one dock controller by combining a VMA enrollment state machine and a
 * VMA client certificate state machine. On each kick it runs enrollment first and moves to the
 * client certificate only when enrollment reports no work. Both sub-machines send their commands
 * through this class, which wraps them as controller commands and passes each response to the
 * caller's handler.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ExternalAgentCommand;
import com.albenex.pss.manager.logic.device.ExternalAgentStateMachine;
import com.albenex.pss.manager.logic.device.ExternalAgentSystemConfigChange;
import com.albenex.pss.manager.logic.device.ExternalAgentVmaClientCertStateMachine;
import com.albenex.pss.manager.logic.device.ExternalAgentVmaEnrollStateMachine;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

public class ExternalAgentDockStateMachine implements ExternalAgentStateMachine {
    private final DockControllerExternalAgentController controller;

    /**
     * These fields are package-visible, so the controller can reach vmaClientCert directly for
     * VDS/CVM connection events.
     */
    final ExternalAgentVmaEnrollStateMachine vma;
    final ExternalAgentVmaClientCertStateMachine vmaClientCert;

    public ExternalAgentDockStateMachine(Logic logic, DockControllerExternalAgentController controller) {
        this.controller = controller;
        // Both sub-machines get a no-op config-change handler.
        this.vma = new ExternalAgentVmaEnrollStateMachine(logic, this, controller, new NoopConfigChangeCommandResponseHandler());
        this.vmaClientCert = new ExternalAgentVmaClientCertStateMachine(logic, this, controller, new NoopConfigChangeCommandResponseHandler());
    }

    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        vma.systemConfigChanged(changed);
    }

    @Override
    public void kick(String message) {
        // A true return from enrollment ends this kick, so the client certificate is not touched
        // until a later kick.
        if (vma.updateEnrollmentAndSecurityModeIfRequired(true)) return;
        vmaClientCert.updateAgentClientCertIfRequired();
    }

    @Override
    public void sendCommand(
        ExternalAgentCommandAdto cmd,
        boolean expectAbandoned,
        CommandResponseHandler responseHandler
    ) {
        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // Only the response is passed on. The handler does not receive whether the result
                // was SUCCESS, ABANDONED or FAILED.
                responseHandler.handleResponse(response);
            }
        });
    }
}
