package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.time.Instant;

/**
 * The touch assign started by an RFID badge swiped at an agent's reader (a dock's). Devices in the
 * agent's dock are in scope; the outcome is shown on the agent's reader, until the swipe is
 * cancelled by a newer one.
 */
public class ExternalAgentRfidSwipeEvent implements TouchAssignInitiator<DeviceController> {
	private static final Log LOG = Log.makeLog();

	/** How long a swiped badge may take to collect its device. */
	private static final long COLLECT_BADGE_TIMEOUT_MS = 15000;

	private final ExternalAgentSession session;
	private final DockControllerController agentLocation;
	private final TracingExecutor executor;
	private final Instant startTime = Instant.now();
	private volatile boolean cancelled;

	public ExternalAgentRfidSwipeEvent(ExternalAgentSession session, DockControllerController agentLocation, TracingExecutor executor) {
		this.session = session;
		this.agentLocation = agentLocation;
		this.executor = executor;
	}

	/** Stops this swipe from acting on the reader, as a newer swipe replaced it. */
	public void cancel() {
		cancelled = true;
	}

	private void showOnReader(String state) {
		if (cancelled || !session.isCapabilityRegistered(ExternalAgentCapability.rfid))
			return;
		session.sendCommand(new ExternalAgentCommand(executor, ExternalAgentCommandAdto.UpdateRfidState(state)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				if (result != Result.SUCCESS)
					LOG.info("Agent %s RFID state %s not shown: %s", session.getAgentId(), state, result);
			}
		});
	}

	@Override
	public String getName() {
		return session.getAgentId();
	}

	@Override
	public Instant getStartTime() {
		return startTime;
	}

	@Override
	public boolean isDeviceInScope(DeviceController device) {
		return agentLocation == null || device.getDockController() == agentLocation;
	}

	@Override
	public long getCollectBadgeTimeoutMs() {
		return COLLECT_BADGE_TIMEOUT_MS;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void notifyAssignSuccessful() {
		showOnReader("success");
	}

	@Override
	public void notifyFailed() {
		showOnReader("failure");
	}

	@Override
	public void notifyBadgeRemoved(DeviceController device) {
		showOnReader("awaitTag");
	}

	@Override
	public void notifyBadgeReturned(DeviceController device) {
		showOnReader("awaitTag");
	}

	@Override
	public void notifySuccess() {
		showOnReader("shortSuccess");
	}
}
