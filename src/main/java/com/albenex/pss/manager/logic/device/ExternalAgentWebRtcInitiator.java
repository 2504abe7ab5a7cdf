/*
 * Runs each WebRTC step (initiate, SDP answer, stop) by building an agent command for this
 * device's did and handing it to `send`. `send` delivers the command through the device's current
 * agent session. Only the command's Result reaches the caller's consumer. Without a session the
 * consumer gets ABANDONED at once, on the caller's thread, and nothing is sent.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;

import java.util.function.Consumer;

/**
 * WebRTC streaming through the device's external agent: each step is an agent command; with no
 * agent session the result is ABANDONED.
 */
public class ExternalAgentWebRtcInitiator implements WebRtcStreamInitiator {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceController controller;

	public ExternalAgentWebRtcInitiator(ExternalAgentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void initiate(String camera, String mic, Consumer<ExternalAgentCommand.Result> resultConsumer) {
		send(ExternalAgentCommandAdto.WebRtcInitiate(controller.getDid(), camera, mic), resultConsumer);
	}

	@Override
	public void sendSdpAnswer(String sdp, Consumer<ExternalAgentCommand.Result> resultConsumer) {
		send(ExternalAgentCommandAdto.WebRtcSdpAnswer(controller.getDid(), sdp), resultConsumer);
	}

	@Override
	public void stop(Consumer<ExternalAgentCommand.Result> resultConsumer) {
		send(ExternalAgentCommandAdto.WebRtcStop(controller.getDid()), resultConsumer);
	}

	private void send(ExternalAgentCommandAdto cmd, Consumer<ExternalAgentCommand.Result> resultConsumer) {
		// The session is looked up on every step rather than kept, so a step after the agent
		// reconnects goes through the new session.
		ExternalAgentSession session = controller.getAgentSession();
		if (session == null) {
			LOG.info("Cannot send %s - no session", cmd);
			resultConsumer.accept(ExternalAgentCommand.Result.ABANDONED);
			return;
		}
		session.sendCommand(new ExternalAgentCommand(controller, cmd) {
			@Override
			public void finished(ExternalAgentCommand.Result result, ExternalAgentCommandResponseAdto response) {
				// The response body is dropped here, so anything the agent returns beyond the
				// Result is not passed on.
				resultConsumer.accept(result);
			}
		});
	}
}
