package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.TracingExecutor;

/**
 * A command queued on an agent session, with the executor its completion runs on. Exactly one of
 * the finished methods is called once the agent answers, or when the command is abandoned.
 */
public abstract class ExternalAgentCommand {
	/** How a command ended. */
	public enum Result {
		SUCCESS,
		FAILED,
		ABANDONED
	}

	private final TracingExecutor executor;
	private final ExternalAgentCommandAdto commandAdto;

	public ExternalAgentCommand(TracingExecutor executor, ExternalAgentCommandAdto commandAdto) {
		this.executor = executor;
		this.commandAdto = commandAdto;
	}

	public ExternalAgentCommandAdto getCommandAdto() {
		return commandAdto;
	}

	public TracingExecutor getExecutor() {
		return executor;
	}

	/** Whether the command is sent again on a new feed from the agent instead of being abandoned. */
	public boolean retryOnReconnect() {
		return false;
	}

	/** Ends the command without a response (an abandoned command). */
	public void finished(Result result) {
		finished(result, null);
	}

	/** Ends the command; the response is null when the agent gave none. */
	public abstract void finished(Result result, ExternalAgentCommandResponseAdto response);

	@Override
	public String toString() {
		return String.valueOf(commandAdto);
	}
}
