/*
 * Holds the configuration changes the server has asked for on one agent device and sends them when
 * the device state machine runs. Each request method records its change in a pending field and
 * kicks the state machine. The state machine then calls configureDeviceIfRequired, which sends at
 * most one assign command per call: an unassignment before an assignment. A pending assignment is
 * owned here until it is released: when it is replaced, cleared, cannot be sent, or its command
 * completes. Short id, key, board option and full update requests are only logged and dropped.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.util.Log;

/**
 * Tracks what the server wants changed in a device's configuration (assignment, return to base,
 * short id, shared key, board options, a full update) and sends it when the state machine runs.
 * Assignment and return are sent as assign commands; unassignment wins over an assignment
 * requested before it.
 */
public class ExternalAgentConfigurationStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private final Logic logic;

	/**
	 * The only queued assignment; a newer request or a return to base releases it before replacing
	 * it.
	 */
	private PendingOperatorAssignment pendingAssignment;
	private boolean pendingUnassign;
	private boolean pendingUnallocation;
	private boolean touchAssignAutoReturn;
	private String pendingShortId;
	private Key pendingShareableKey;
	private BoardOptions pendingBoardOptions;
	private boolean updateConfigPending;

	ExternalAgentConfigurationStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
	}

	private boolean canConfigureAssignment() {
		return controller.isCapabilityAllowed(ExternalAgentCapability.assign)
				|| controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration);
	}

	/** A device can be assigned when its agent can take an assignment and it needs no maintenance or service. */
	boolean isAssignable(PssUserOrGroup forOperator) {
		DeviceController dc = controller.getController();
		// Also false while an assignment or unassignment is still queued, so a second assignment
		// cannot be stacked on an unsent one.
		return canConfigureAssignment() && dc != null && !dc.isMaintenanceRequired() && !dc.isServiceRequired()
				&& pendingAssignment == null && !pendingUnassign;
	}

	/** A device can be returned when its agent can take an assignment and it is assigned. */
	boolean isReturnable() {
		DeviceController dc = controller.getController();
		return canConfigureAssignment() && dc != null && dc.getAssignedOperator() != null;
	}

	void assignDeviceRequested(PendingOperatorAssignment assignment) {
		if (assignment == null)
			return;
		// The assignment being replaced is released here, since it will never be sent.
		clearPendingAssignment();
		pendingAssignment = assignment;
		// The newest request wins: queuing an assignment cancels any unassignment or unallocation
		// queued by an earlier return to base.
		pendingUnassign = false;
		pendingUnallocation = false;
		stateMachine.kick("assign device");
	}

	void clearPendingAssignment() {
		PendingOperatorAssignment assignment = pendingAssignment;
		// The field is cleared before release is called, so the same assignment cannot be released
		// twice through this method.
		pendingAssignment = null;
		if (assignment != null)
			assignment.release();
	}

	boolean hasPendingAssignment() {
		return pendingAssignment != null;
	}

	boolean hasPendingShortIdChange() {
		return pendingShortId != null;
	}

	/** Return to base cancels any queued assignment. */
	void triggerReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
		// Each call overwrites these flags. A later call with unassign false cancels an
		// unassignment queued by an earlier one.
		this.touchAssignAutoReturn = touchAssignAutoReturn;
		this.pendingUnassign = unassign;
		this.pendingUnallocation = unallocate;
		clearPendingAssignment();
		stateMachine.kick("return to base");
	}

	void requestSetShortId(String shortId) {
		pendingShortId = shortId;
		stateMachine.kick("short id change");
	}

	void requestSetShareableKey(Key key) {
		pendingShareableKey = key;
		stateMachine.kick("shareable key change");
	}

	void requestConfigureBoardOptions(BoardOptions boardOptions) {
		pendingBoardOptions = boardOptions;
		stateMachine.kick("board options change");
	}

	void triggerUpdateConfig() {
		updateConfigPending = true;
		stateMachine.kick("configuration update");
	}

	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		// Only a change that reports something changed asks for a configuration update; an empty
		// change kicks nothing.
		if (changed.hasChanges()) {
			triggerUpdateConfig();
		}
	}

	/** Sends a pending unassignment or assignment; returns true when a command was sent. */
	boolean configureDeviceIfRequired() {
		// Short-circuit order makes at most one command go out per run: with an unassignment
		// queued, any assignment waits for the next run. reportUnsentChanges always returns false,
		// so changes that are only reported yield false.
		return doUnassignmentIfRequired() || doAssignmentIfRequired() || reportUnsentChanges();
	}

	private boolean doUnassignmentIfRequired() {
		if (!pendingUnassign)
			return false;
		// The flag is cleared before the capability check, so an agent that cannot take
		// assignments gets one error logged, not one on every run.
		pendingUnassign = false;
		if (!canConfigureAssignment()) {
			LOG.error("DEV %s cannot be unassigned", controller.getDid());
			return false;
		}
		final boolean unallocate = pendingUnallocation;
		final boolean autoReturn = touchAssignAutoReturn;
		pendingUnallocation = false;
		LOG.info("DEV %s set device unassigned%s%s", controller.getDid(), unallocate ? " and unallocated" : "",
				autoReturn ? " (touch assign auto return)" : "");
		// An Assign command with empty metadata and the flag set to true is how the device is told
		// it has no operator.
		ExternalAgentDeviceMetadataAdto metadata = new ExternalAgentDeviceMetadataAdto();
		stateMachine.sendCommand(ExternalAgentCommandAdto.Assign(controller.getDid(), metadata, true), false, response -> {
			DeviceController dc = controller.getController();
			// The predicted metadata and the controller's assignment change only on a successful
			// response. The controller may be gone by the time the response arrives, hence the
			// null check.
			if (response != null && response.success) {
				controller.setPredictedMetadata(metadata);
				if (dc != null)
					dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
			} else {
				LOG.warn("DEV %s unassignment failed", controller.getDid());
			}
		});
		return true;
	}

	private boolean doAssignmentIfRequired() {
		final PendingOperatorAssignment assignment = pendingAssignment;
		if (assignment == null)
			return false;
		pendingAssignment = null;
		if (!canConfigureAssignment()) {
			LOG.error("DEV %s cannot be assigned", controller.getDid());
			// An assignment that cannot be sent is released at once, because nothing else will
			// release it.
			assignment.release();
			return false;
		}
		ExternalAgentDeviceMetadataAdto metadata = new ExternalAgentDeviceMetadataAdto();
		metadata.operator = assignment.operator == null ? null : new DeviceOperatorMetadata(assignment.operator);
		LOG.info("DEV %s set device assigned: %s", controller.getDid(), metadata.operator);
		stateMachine.sendCommand(ExternalAgentCommandAdto.Assign(controller.getDid(), metadata, false), false, response -> {
			try {
				DeviceController dc = controller.getController();
				if (response != null && response.success) {
					controller.setPredictedMetadata(metadata);
					if (dc != null)
						dc.setAssignedOperator(assignment.operator, assignment.assignmentState);
				} else {
					LOG.warn("DEV %s assignment to %s failed", controller.getDid(), metadata.operator);
				}
			} finally {
				// Released in finally, so the assignment is freed on success, on failure and if
				// updating the controller throws.
				assignment.release();
			}
		});
		return true;
	}

	/**
	 * Short id, key, board option and full configuration changes need a configuration built for
	 * the device, which this machine does not build; they are logged and dropped.
	 */
	private boolean reportUnsentChanges() {
		if (pendingShortId != null || pendingShareableKey != null || pendingBoardOptions != null || updateConfigPending) {
			LOG.warn("DEV %s configuration changes not sent (short id %s, key %s, board options %s, update %s)", controller.getDid(),
					pendingShortId, pendingShareableKey != null, pendingBoardOptions != null, updateConfigPending);
			// All four are cleared so each batch of unsent changes is warned about once.
			pendingShortId = null;
			pendingShareableKey = null;
			pendingBoardOptions = null;
			updateConfigPending = false;
		}
		return false;
	}

	void disconnected() {
		// A disconnect drops a queued unassignment and releases a queued assignment. Queued short
		// id, key, board option and update changes stay pending.
		pendingUnassign = false;
		pendingUnallocation = false;
		clearPendingAssignment();
	}
}
