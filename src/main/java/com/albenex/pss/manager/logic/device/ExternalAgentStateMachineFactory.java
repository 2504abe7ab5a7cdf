/*
 * Builds the per-device sub state machines for one external agent connection, handing each the
 * device controller and Logic instance held here. Every call creates a new instance, so callers
 * must keep the one they get. Machines that report configuration change responses each receive
 * their own DeviceConfigChangeCommandResponseHandler for the controller. The listener is only
 * stored and exposed through getListener.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.Logic;

public class ExternalAgentStateMachineFactory {
    /**
     * Shared by every sub state machine created here.
     */
    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    private final ExternalAgentDeviceController.Listener listener;

    public ExternalAgentStateMachineFactory(ExternalAgentDeviceController controller,
                                            Logic logic,
                                            ExternalAgentDeviceController.Listener listener) {
        this.controller = controller;
        this.logic = logic;
        this.listener = listener;
    }

    public ExternalAgentDeviceController.Listener getListener() {
        return listener;
    }

    public ExternalAgentDeviceController getController() {
        return controller;
    }

    /**
     * The download, lock, configuration, firmware upgrade, FIPS, remote control and eSIM machines
     * are built with the same three arguments as this saved-status machine.
     */
    public ExternalAgentSavedStatusInDbStateMachine createSavedStatusInDbStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentSavedStatusInDbStateMachine(sm, controller, logic);
    }

    public ExternalAgentDownloadStateMachine createDownloadStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentDownloadStateMachine(sm, controller, logic);
    }

    /**
     * Gets a fresh response handler. The Logic argument comes first here, unlike the
     * three-argument constructors.
     */
    public ExternalAgentFootageSigningCertStateMachine createFootageSigningCertStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFootageSigningCertStateMachine(logic,
                                                               sm,
                                                               controller,
                                                               new DeviceConfigChangeCommandResponseHandler(controller));
    }

    /**
     * VmcaStatusChecker is looked up from the dependency resolver on every call rather than held
     * in a field, so each enrollment machine gets whatever instance the resolver returns at that
     * moment.
     */
    public ExternalAgentEnrollmentStateMachine createEnrollmentStateMachine(ExternalAgentDeviceStateMachine stateMachine) {
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return new ExternalAgentEnrollmentStateMachine(logic,
                                                       vmcaStatusChecker,
                                                       stateMachine,
                                                       controller,
                                                       new DeviceConfigChangeCommandResponseHandler(controller));
    }

    /**
     * Built the same way as the enrollment machine, with a resolver-supplied VmcaStatusChecker and
     * its own response handler.
     */
    public ExternalAgentClientCertStateMachine createClientCertStateMachine(ExternalAgentDeviceStateMachine sm) {
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return new ExternalAgentClientCertStateMachine(logic,
                                                       vmcaStatusChecker,
                                                       sm,
                                                       controller,
                                                       new DeviceConfigChangeCommandResponseHandler(controller));
    }

    public ExternalAgentLockStateMachine createLockStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentLockStateMachine(sm, controller, logic);
    }

    /**
     * The factory reset and restart machines receive only the parent state machine and the
     * controller, not Logic.
     */
    public ExternalAgentFactoryResetStateMachine createFactoryResetStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFactoryResetStateMachine(sm, controller);
    }

    /**
     * Takes no parent state machine. The docked and scheduled maintenance flags and the exclusion
     * period are read from settings once, when this is called, and passed in as values.
     */
    public ExternalAgentDeviceMaintenanceStateMachine createDeviceMaintenanceStateMachine() {
        return new ExternalAgentDeviceMaintenanceStateMachine(controller,
                                                              logic.getSettings().isDeviceMaintenanceDockedEnabled(),
                                                              logic.getSettings().isDeviceScheduledMaintenanceEnabled(),
                                                              logic.getInitSettings().getDeviceMaintenanceExclusionPeriod());
    }

    public ExternalAgentConfigurationStateMachine createConfigurationStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentConfigurationStateMachine(sm, controller, logic);
    }

    public ExternalAgentFirmwareUpgradeStateMachine createFirmwareUpgradeStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFirmwareUpgradeStateMachine(sm, controller, logic);
    }

    public ExternalAgentFipsStateMachine createFipsStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentFipsStateMachine(sm, controller, logic);
    }

    public ExternalAgentRemoteControlStateMachine createRemoteControlStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentRemoteControlStateMachine(sm, controller, logic);
    }

    /**
     * The file push machine depends only on the controller.
     */
    public ExternalAgentFilePushStateMachine createFilePushStateMachine() {
        return new ExternalAgentFilePushStateMachine(controller);
    }

    public ExternalAgentEsimProvisionStateMachine createEsimProvisionStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentEsimProvisionStateMachine(sm, controller, logic);
    }

    public ExternalAgentRestartStateMachine createRestartStateMachine(ExternalAgentDeviceStateMachine sm) {
        return new ExternalAgentRestartStateMachine(sm, controller);
    }

    /**
     * Not tied to a parent state machine. It needs only the controller and Logic to evaluate
     * trust.
     */
    public ExternalAgentSecurityStateMachine createSecurityStateMachine() {
        return new ExternalAgentSecurityStateMachine(controller, logic);
    }
}
