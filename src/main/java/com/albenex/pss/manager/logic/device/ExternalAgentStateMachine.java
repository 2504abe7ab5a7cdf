package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

/**
 * A state machine that drives an agent (of a device or a dock controller): it can be kicked to
 * look again at what needs doing, and sends the commands its sub-machines ask for.
 */
public interface ExternalAgentStateMachine {
	/** Receives the agent's response to a command; the response is null when the command was not answered. */
	interface CommandResponseHandler {
		void handleResponse(ExternalAgentCommandResponseAdto response);

		/** Called instead of handleResponse when the command was abandoned and that was expected. */
		default void handleAbandoned() {
			handleResponse(null);
		}
	}

	/** Asks the machine to look again at what needs doing; the message says why. */
	void kick(String message);

	/**
	 * Sends a command. With expectAbandoned set, an abandoned command (the agent went away, as it
	 * does when it restarts to upgrade) is reported through handleAbandoned.
	 */
	void sendCommand(ExternalAgentCommandAdto cmd, boolean expectAbandoned, CommandResponseHandler responseHandler);
}
