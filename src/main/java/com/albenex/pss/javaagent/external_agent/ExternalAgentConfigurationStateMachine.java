/*
 * Drives assignment and unassignment of an external-agent device by building a configuration and
 * sending it to the device as an UpdateDeviceConfiguration command through the device state
 * machine. Callers only record intent: assignDeviceRequested stores a pending assignment and kicks
 * the state machine, and triggerReturnToBase sets the unassign and unallocate flags.
 * configureDeviceIfRequired later consumes one pending action and sends its configuration. When
 * the device reports the result, the callback updates the controller's assigned operator, notifies
 * the AssignmentListener and logs device events.
 */
package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.javaagent.AgentLogic;
import com.albenex.pss.javaagent.BasConfiguration;
import com.albenex.pss.javaagent.BasEventType;
import com.albenex.pss.javaagent.EventAdto;
import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.PendingOperatorAssignmentCdto;
import com.albenex.pss.manager.config.UserProfilePairingInfoCtdo;
import com.albenex.pss.manager.logic.device.BuildConfigurationException;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceConfigurationBuilder;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.google.gson.JsonObject;

import java.time.Instant;

public class ExternalAgentConfigurationStateMachine {

    private static final Log LOG = Log.makeLog();
    
    private final ExternalAgentDeviceController controller;
    private final AgentLogic logic;
    private final ExternalAgentDeviceStateMachine stateMachine;

    /**
     * One builder per state machine, reused for every configuration this class sends.
     */
    private final ExternalAgentDeviceConfigurationBuilder configurationBuilder = new ExternalAgentDeviceConfigurationBuilder();

    /**
     * Set by assignDeviceRequested. Cleared by triggerReturnToBase, by clearPendingAssignment, or
     * when doAssignmentIfRequired takes it.
     */
    private PendingOperatorAssignment pendingAssignment;
    
    /**
     * Passed to the builder as the unallocate argument for both unassign and assign
     * configurations. Reset to false once an unassignment is sent and whenever an assignment is
     * requested.
     */
    private boolean pendingUnallocation;
    private boolean pendingUnassign;
    /**
     * When true, the return is logged as DEVICE_RETURNED_NOT_TAKEN and the user affinity update is
     * skipped.
     */
    private boolean touchAssignAutoReturn;
    /**
     * Set by connected and cleared by triggerReturnToBase.
     */
    private boolean updateConfigPending;
    
    /**
     * May be null; every use checks for null first.
     */
    private final AssignmentListener assignmentListener;
    
    
    public ExternalAgentConfigurationStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller,
            AgentLogic logic, AssignmentListener assignmentListener) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
        this.assignmentListener = assignmentListener;
    }

    /**
     * The result handler runs only if the configuration was built. When the builder throws, the
     * error is logged and no callback follows, so the operator state is left as it was.
     */
    void sendMainConfiguration(String reason, ConfigApi.ConfigurationProvider configurationProvider, 
            PendingOperatorAssignmentCdto operatorAssignment, UserProfilePairingInfoCtdo profilePairingInfo, boolean unassign, boolean unallocate, 
            final ResultHandler resultHandler) {
        
        {
            // Pairing-mutex info wins over peer-assisted info. When both are null, the builder
            // gets a null pairing.
            AssignDevicePairingInfoCdto pairing = null;
            if (profilePairingInfo != null) {
                if (profilePairingInfo.pairingMutexInfo != null) {
                    pairing = profilePairingInfo.pairingMutexInfo;
                } 
                else {
                    pairing = profilePairingInfo.peerAssistedInfo;
                }

            }
            
            final DeviceOperatorAdto existingAssignment = null;
            
            // The cast requires the configured device info to be a
            // BasConfiguration.DeviceInfoAdto.
            DevAgentNetworkConfigCdto devAgentNetworkConfig = ((BasConfiguration.DeviceInfoAdto) logic.getBasConfiguration().getDeviceInfo()).devagentNetworkConfig;
            
            try {
                // assumeSuccessful is true only when an operator assignment is given. Assignments
                // are therefore reported as applied when no response arrives, while unassignments
                // are not.
                sendConfiguration(reason, configurationBuilder.buildConfigurationChanges(configurationProvider, devAgentNetworkConfig, pairing, operatorAssignment, unassign, existingAssignment, unallocate, null, false, false, null), () -> {}, resultHandler, operatorAssignment != null);
            } catch (BuildConfigurationException e) {
                LOG.error(e, "Error building device configuration");
            }
        }
    }

    
    /**
     * 
     * @param reason the reason for config update (e.g. assign, unassign)
     * @param config configuration to send to the device
     * @param cleanup run after the result has been handled
     * @param resultHandler receives whether the configuration was applied
     * @param assumeSuccessful if no response is received, report success and force the device to reconnect
     */
    private void sendConfiguration(String reason, final DeviceConfigurationAdto config, Runnable cleanup, ResultHandler resultHandler, boolean assumeSuccessful) {
        // Serialising and sending happen inside executeSlowAction, not directly in the caller.
        stateMachine.executeSlowAction("send config", () -> {
            JsonObject configuration = (JsonObject) ConfigGsonBuilder.createSimpleGson().toJsonTree(config);
            stateMachine.sendCommand(ExternalAgentCommandAdto.UpdateDeviceConfiguration(controller.getDid(), configuration), false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
                @Override
                public void handleResponse(ExternalAgentCommandResponseAdto response) {
                	
                	// With a response, the device's own success flag is reported, whatever
                	// assumeSuccessful is.
                	if (response != null) {
                		resultHandler.handle(response.success);
                	} 
                	else {
	                    // With no response, an assignment (assumeSuccessful true) forces a
	                    // reconnect and then reports true. The operator is recorded as assigned
	                    // even though the device never confirmed it.
	                    if (assumeSuccessful) {
	                        LOG.warn("DEV %s %s config update failed - forcing device to reconnect", controller.getDid(), reason);
	                        controller.forceDeviceToReconnect();
	                    }
	                    else {
	                        LOG.warn("DEV %s %s config update failed", controller.getDid(), reason);
	                    }
	                    
	                    resultHandler.handle(assumeSuccessful);
                	}

                    // Cleanup always runs after the handler, in both the response and the
                    // abandoned path.
                    if (cleanup != null) {
                        cleanup.run();
                    }
                }

                @Override
                public void handleAbandoned() {
                	// An abandoned command always reports false, even when assumeSuccessful is
                	// set.
                	resultHandler.handle(false);

                    if (cleanup != null) {
                        cleanup.run();
                    }
                }
            });
        });
    }

    public interface ResultHandler {
    	void handle(boolean configApplied);
    }

    /**
     * A device is assignable if it supports assignment or device configuration and is not in maintenance mode.
     */
    public boolean isAssignable() {
    	// Either the assign or the device_configuration capability is enough here. The configure
    	// methods below, however, need device_configuration itself.
    	if (!controller.isCapabilityRegistered(ExternalAgentCapability.assign) && !controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
            return false;
        }

        if (controller.getController().isMaintenanceRequired()) {
            return false;
        }
        
        return true;
    }

    public String unassignableReason() {        
    	// Repeats the checks in isAssignable in the same order and returns null exactly when
    	// isAssignable would return true. The two methods must be kept in step.
    	if (!controller.isCapabilityRegistered(ExternalAgentCapability.assign) && !controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
            return "Does not support assignment";
        }

        if (controller.getController().isMaintenanceRequired()) {
            return "Maintenance mode";
        }

        return null;
    }

    /**
     * Discards any pending assignment, so a return overrides an earlier assign request. It does
     * not kick the state machine itself.
     */
    void triggerReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
        this.pendingUnassign = unassign;
        this.pendingUnallocation = unallocate;
        this.touchAssignAutoReturn = touchAssignAutoReturn;
        setPendingAssignment(null);
        this.updateConfigPending = false;
    }

    boolean configureDeviceIfRequired() {
        // Unassignment is tried first. Because of short-circuit evaluation, at most one
        // configuration is sent per call. True means a send was started, not that it succeeded.
        return doUnassignmentIfRequired() || doAssignmentIfRequired();
    }
    
    boolean doUnassignmentIfRequired() {
        if (pendingUnassign) {
            LOG.info("DEV %s set device unassigned", controller.getDid());

            // Under the shift-long-field-trips setting, the current affinity is re-applied with
            // the assignment time, except for touch-assign auto-returns.
            if (logic.getBasConfiguration().isShiftLongFieldTrips()) {
                Instant assignedTime = controller.getAgentAssignmentTime();
                if (assignedTime != null && !touchAssignAutoReturn) {
                    controller.getController().setUserAffinity(controller.getController().getUserAffinity(), assignedTime);
                }
            }

            // The flag is cleared before the capability check. Without device_configuration the
            // error is logged once, the request is dropped and the method returns false.
            pendingUnassign = false;
            
            if (controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
                // Wi-Fi is cleared for every device type except pss3.
                boolean clearWifi = controller.getDeviceType() != AgentDeviceType.pss3;
                // unassign is true and operatorAssignment is null, so a missing response reports
                // failure and none of the state below changes.
                sendMainConfiguration("unassign", controller.getConfigurationProvider(null, null, clearWifi), null, null, true, pendingUnallocation, success ->  {
                    if (success) {
                        // With no operator still allocated by the agent, the device is fully
                        // unassigned. The listener receives the assigned operator's username, or
                        // null when there is none.
                        if (controller.getAgentAllocatedOperatorName() == null) {                     
                            if (assignmentListener != null) {
                                String operator = controller.getController().getAssignedOperator() != null ? controller.getController().getAssignedOperator().username : null;
                                if (operator != null) {
                                    assignmentListener.unassign(operator, controller.getController());
                                } else {
                                    LOG.warn("Unable to determine operator for device (%s) unassignment. Will force unassign.", controller.getDid());
                                    assignmentListener.unassign(null, controller.getController());
                                }
                            }
                            
                            controller.getController().setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
                            controller.getConfiguration().assignment = DeviceAssignmentConfigurationAdto.Unassigned();
                        } else {
                            // The agent still has an allocated operator, so revert to allocated
                            controller.getController().setAssignedOperator(controller.getController().getAssignedOperator(), DeviceAssignmentState.ALLOCATED);
                        }
                        
                        // Both events are logged whether the device ended up unassigned or
                        // reverted to allocated.
                        logic.log(EventAdto.createDeviceEventNoUser(touchAssignAutoReturn ? BasEventType.DEVICE_RETURNED_NOT_TAKEN : BasEventType.DEVICE_RETURNED, controller.getDid()));
                        logic.log(EventAdto.createDeviceEventNoUser(BasEventType.DELETE_DEVICE_UNDOCK_FUTURE, controller.getDid()));
                    }
                });
                // Reset as soon as the send starts. The value has already been passed into
                // sendMainConfiguration.
                pendingUnallocation = false;
                return true;
            } else {
                LOG.error("DEV %s cannot be unassigned", controller.getDid());
            }
        }
               
        return false;
    }

    private boolean doAssignmentIfRequired() {
        if (pendingAssignment != null) {       
            // The field is copied and cleared before sending, so the assignment is sent only once.
            // The callback uses this local copy, not the field.
            final PendingOperatorAssignment pendingAssignment = this.pendingAssignment;
            this.pendingAssignment = null;
            
            // Assumes the assignment carries a non-null operator.
            LOG.info("DEV %s set device assigned: %s", controller.getDid(), pendingAssignment.assignment.operator.username);

            if (controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
                sendMainConfiguration("assignment", controller.getConfigurationProvider(pendingAssignment.userInfo, pendingAssignment.profile, false), 
                		pendingAssignment.assignment, pendingAssignment.profilePairingInfo, false, pendingUnallocation, success -> {
                    // Also true when no response arrives, because assumeSuccessful is on for
                    // assignments.
                    if (success) {
                        if (assignmentListener != null) {
                            assignmentListener.assign(pendingAssignment.assignment.operator.username, controller.getController());
                        }

                        controller.getController().setAssignedOperator(pendingAssignment.assignment.operator, pendingAssignment.assignmentState);
                        logic.log(EventAdto.createDeviceEvent(BasEventType.DEVICE_ASSIGN, controller.getDid(), pendingAssignment.assignment.operator.username, pendingAssignment.assignment.operator.rfid));
                        logic.log(EventAdto.createDeviceEvent(BasEventType.DEVICE_UNDOCK_FUTURE, controller.getDid(), pendingAssignment.assignment.operator.username));
                    }
                });
                // Returns true as soon as the send starts; the outcome arrives later through the
                // callback.
                return true;
            } else {
                // The pending assignment was already cleared above, so it is dropped and not
                // retried.
                LOG.error("DEV %s cannot be assigned", controller.getDid());
            }
        }
        
        return false;
    }

    private void setPendingAssignment(PendingOperatorAssignment pendingAssignment) {
        this.pendingAssignment = pendingAssignment;
    }
    
    /**
     * Kick the device state machine to assign
     * @param assignment information required for assignment
     */
    void assignDeviceRequested(PendingOperatorAssignment assignment) {
        // A null request is ignored. Otherwise the unassign and unallocate flags are cleared, so
        // the assignment overrides a pending return.
        if (assignment != null) {
            setPendingAssignment(assignment);
            pendingUnassign = false;
            pendingUnallocation = false;
            stateMachine.kick("assign device");
        }
    }

    void connected() {
        // Marks a configuration update as pending and logs the device as docked.
        this.updateConfigPending = true;
        logic.log(EventAdto.createDeviceEventNoUser(BasEventType.DEVICE_DOCK, controller.getDid()));
    }

    void clearPendingAssignment() {
        setPendingAssignment(null);
    }
}
