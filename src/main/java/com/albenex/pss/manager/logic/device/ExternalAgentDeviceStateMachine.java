/*
 * Coordinates all sub-machines of one device. Kicks are merged through a pending flag held under
 * the object lock, and each runs as a single pass on the controller's executor. A pass first deals
 * with a device that is not connected, then needs the device lock, then tries the sub-machines in
 * a fixed short-circuit order. Only when none starts work does it set the session status and send
 * idle. Finished commands and slow actions kick again, so work moves on without polling, and
 * shutdown stops all later passes.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives one external agent device. Each kick runs, on the device controller's executor, one pass
 * over the sub-machines in order of importance; the first that starts work ends the pass, and the
 * work's completion kicks again. A pass in which nothing needed doing leaves the device idle.
 */
public class ExternalAgentDeviceStateMachine implements ExternalAgentStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceController controller;

	final ExternalAgentSavedStatusInDbStateMachine status;
	final ExternalAgentDownloadStateMachine downloads;
	final ExternalAgentLockStateMachine lock;
	final ExternalAgentConfigurationStateMachine configuration;
	final ExternalAgentFirmwareUpgradeStateMachine firmwareUpgrade;
	final ExternalAgentFipsStateMachine fips;
	final ExternalAgentRemoteControlStateMachine remoteControl;
	final ExternalAgentFilePushStateMachine filePush;
	final ExternalAgentEsimProvisionStateMachine esimProvision;
	final ExternalAgentRestartStateMachine restart;
	final ExternalAgentFactoryResetStateMachine factoryReset;
	final ExternalAgentDeviceMaintenanceStateMachine maintenance;
	final ExternalAgentFootageSigningCertStateMachine footageSigning;
	final ExternalAgentClientCertStateMachine vmaClientCert;
	final ExternalAgentEnrollmentStateMachine vmaEnroll;
	final ExternalAgentSecurityStateMachine security;

	/** Whether the last pass found nothing to do. */
	volatile boolean lastKickIdle;

	/**
	 * Counts slow actions from submission until their runnable ends. The decrement is in a finally
	 * block, so isRunningSlowActions stays accurate even if a runnable throws.
	 */
	private final AtomicInteger slowActions = new AtomicInteger();
	private boolean kickPending;
	private boolean shutDown;
	/**
	 * A status that replaces ReadyForUse at the end of an idle pass. It is cleared on disconnect,
	 * on a new agent connection or by clearTempStatus.
	 */
	private DeviceStatus.Session tempStatus;

	public ExternalAgentDeviceStateMachine(ExternalAgentStateMachineFactory factory) {
		this.controller = factory.getController();
		status = factory.createSavedStatusInDbStateMachine(this);
		downloads = factory.createDownloadStateMachine(this);
		lock = factory.createLockStateMachine(this);
		configuration = factory.createConfigurationStateMachine(this);
		firmwareUpgrade = factory.createFirmwareUpgradeStateMachine(this);
		fips = factory.createFipsStateMachine(this);
		remoteControl = factory.createRemoteControlStateMachine(this);
		filePush = factory.createFilePushStateMachine();
		esimProvision = factory.createEsimProvisionStateMachine(this);
		restart = factory.createRestartStateMachine(this);
		factoryReset = factory.createFactoryResetStateMachine(this);
		maintenance = factory.createDeviceMaintenanceStateMachine();
		footageSigning = factory.createFootageSigningCertStateMachine(this);
		vmaClientCert = factory.createClientCertStateMachine(this);
		vmaEnroll = factory.createEnrollmentStateMachine(this);
		security = factory.createSecurityStateMachine();
	}

	/** Asks for a pass; kicks that arrive before the pass runs share it. */
	@Override
	public void kick(String message) {
		synchronized (this) {
			// The flag is set before submitting, so every kick until runPass clears it is dropped:
			// three kicks before the executor runs give one pass.
			if (shutDown || kickPending)
				return;
			kickPending = true;
		}
		controller.execute("kick: " + message, this::runPass);
	}

	/**
	 * As kick(message); a silent kick (no status change, only a non-urgent pass) is not logged,
	 * others are.
	 */
	public void kick(String message, boolean silent) {
		if (!silent) {
			LOG.info("DEV %s kick: %s", controller.getDid(), message);
		}
		kick(message);
	}

	private void runPass() {
		synchronized (this) {
			// Cleared before the pass runs, so a kick made during the pass, such as from a command
			// that finishes at once, queues another pass instead of being lost.
			kickPending = false;
			if (shutDown)
				return;
		}
		try {
			// A pass that throws counts as not idle, just like one that started work.
			lastKickIdle = !doPass();
		} catch (Throwable t) {
			LOG.error(t, "DEV %s state machine error", controller.getDid());
			lastKickIdle = false;
		}
	}

	/** Returns true when work was started. */
	private boolean doPass() {
		DeviceController dc = controller.getController();
		// With no DeviceController attached nothing can run, and the pass counts as idle.
		if (dc == null)
			return false;
		ExternalAgentDeviceStatus agentStatus = controller.getAgentStatus();
		// For any status other than CONNECTED, the upgrade machine updates first. A full
		// DISCONNECTED still tries the lock and resets the per-connection sub-machines. Other
		// states may save an error status instead.
		if (agentStatus != ExternalAgentDeviceStatus.CONNECTED) {
			boolean busy = firmwareUpgrade.updateStatusForDisconnectedState();
			if (agentStatus == ExternalAgentDeviceStatus.DISCONNECTED) {
				lock.acquireLockIfRequired();
				disconnected();
			} else if (status.saveErrorStatusIfRequired()) {
				busy = true;
			}
			return busy;
		}
		// Without the device lock nothing more runs, and the pass is idle until a later kick
		// retries.
		if (lock.acquireLockIfRequired() != ExternalAgentLockStateMachine.LockResult.HAVE_LOCK)
			return false;
		// The short-circuit order sets priority: the first sub-machine that starts work ends the
		// pass. For example, a pending status save puts off enrollment, certificates and
		// configuration until later passes.
		if (status.saveStatusIfRequired()
				|| vmaEnroll.updateEnrollmentAndSecurityModeIfRequired(false)
				|| vmaClientCert.updateAgentClientCertIfRequired()
				|| footageSigning.updateDeviceKeysIfRequired()
				|| fips.updateFipsModeIfRequired()
				|| factoryReset.factoryResetIfRequired()
				|| restart.restartIfRequired()
				|| configuration.configureDeviceIfRequired()
				|| remoteControl.controlRecordingIfRequired()) {
			return true;
		}
		// Runs whenever the first group is quiet, before the check that may send an upgrade.
		firmwareUpgrade.processUpgradeStatus();
		if (firmwareUpgrade.sendFirmwareUpgradeIfRequired()
				|| downloads.createMediaFileRecordsIfRequired()
				|| downloads.downloadIfRequired()
				|| downloads.cleanupDownloads()
				|| security.updateStatusForIdleConnectedState()) {
			return true;
		}
		// Reached only when nothing started work. A temporary status wins; otherwise ReadyForUse
		// is set unless downloads control the status.
		if (tempStatus != null) {
			dc.getStatus().setSessionStatus(tempStatus, false);
		} else if (!downloads.isControllingDeviceStatus()) {
			dc.getStatus().setSessionStatus(DeviceStatus.Session.ReadyForUse, false);
		}
		sendIdleIfRequired();
		return false;
	}

	private void sendIdleIfRequired() {
		// The idle flag is set before sending, so later idle passes do not send again while it
		// stays set.
		if (controller.getIdleSent() || controller.getSuppressIdle() || !controller.isCapabilityAllowed(ExternalAgentCapability.upload_idle))
			return;
		controller.setIdleSent();
		sendCommand(ExternalAgentCommandAdto.DeviceIdle(controller.getDid()), false, response -> {
		});
	}

	private void disconnected() {
		status.disconnected();
		configuration.disconnected();
		factoryReset.disconnected();
		restart.disconnected();
		remoteControl.disconnected();
		tempStatus = null;
	}

	@Override
	public void sendCommand(ExternalAgentCommandAdto cmd, boolean expectAbandoned, CommandResponseHandler responseHandler) {
		// An abandoned command reaches handleAbandoned only when expectAbandoned is true;
		// otherwise handleResponse gets null. The kick in finally runs even if the handler throws.
		controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				try {
					if (result == Result.ABANDONED && expectAbandoned) {
						responseHandler.handleAbandoned();
					} else {
						responseHandler.handleResponse(result == Result.ABANDONED ? null : response);
					}
				} finally {
					kick("command " + cmd.type + " " + result);
				}
			}
		});
	}

	public void execute(String reason, Runnable runnable) {
		controller.execute(reason, runnable);
	}

	/** Runs work that may take a while (database saves) on the slow executor, then kicks. */
	public void executeSlowAction(String reason, Runnable runnable) {
		slowActions.incrementAndGet();
		controller.executeSlow(reason, () -> {
			try {
				runnable.run();
			} finally {
				slowActions.decrementAndGet();
				kick(reason + " done");
			}
		});
	}

	public boolean isRunningSlowActions() {
		return slowActions.get() > 0;
	}

	/** Shows a status (such as an error) on the device until it is cleared or the device disconnects. */
	void setTempStatus(DeviceStatus.Session session) {
		// Shown at once without a kick, unlike clearTempStatus, which kicks so the next idle pass
		// restores the normal status.
		tempStatus = session;
		DeviceController dc = controller.getController();
		if (dc != null)
			dc.getStatus().setSessionStatus(session, false);
	}

	void clearTempStatus() {
		tempStatus = null;
		kick("temporary status cleared");
	}

	/** A full status arrived from a new agent connection. */
	void newAgentConnection() {
		tempStatus = null;
		kick("new agent connection");
	}

	/** The device connected (or docked). */
	void connected() {
		status.connected();
		downloads.connected();
		kick("connected");
	}

	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		status.systemConfigChanged(changed);
		vmaEnroll.systemConfigChanged(changed);
		footageSigning.systemConfigChanged(changed);
		fips.systemConfigChanged(changed);
		configuration.systemConfigChanged(changed);
		kick("system configuration changed");
	}

	void shutdown() {
		// Once set under the lock, pending and future kicks return without running a pass.
		synchronized (this) {
			shutDown = true;
		}
		downloads.shutdown();
		configuration.disconnected();
		lock.release();
	}
}
