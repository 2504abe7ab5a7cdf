/*
 * Works out which device state reported by an external agent has not yet been saved and queues the
 * database writes needed to bring it up to date. The owning state machine calls
 * saveStatusIfRequired, or saveErrorStatusIfRequired on the error path, again and again. Each save
 * check compares live controller values with the "processed" fields held here and adds Runnables
 * to a list. The list then runs inside one slow action and one persist batch. connected and
 * disconnected set or clear the one-shot flags and per-connection state. The assignment is saved
 * only after any operator import, either in the same pass or chained inside the import action.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ExternalAgentSavedStatusInDbStateMachine {
  private final static Log LOG = Log.makeLog();
  private final static boolean DEBUG_GET_CONFIG = false;

  private final Logic logic;
  private final ExternalAgentDeviceController controller;
  private final ExternalAgentDeviceStateMachine stateMachine;
  /**
   * The agent-assigned operator metadata last handled. It is compared by reference, so a new
   * metadata object from the agent triggers another check even when its content is the same.
   */
  private DeviceOperatorMetadata processedOperatorMetadata;
  /**
   * User or group record imported for the device's current operator. Import actions write it on
   * the slow-action path, and the assignment and pairing-DB saves read it.
   */
  private PssUserOrGroup operator;
  /**
   * Last agent location written to the device controller, or null. disconnect clears it.
   */
  private ExternalAgentDeviceLocationAdto processedLocation;

  /**
   * One-shot request for a full configuration read. connected sets it when the init settings or
   * development mode ask for one, and readFullConfigurationIfRequired consumes it.
   */
  private boolean readFullConfiguration;
  private boolean logDeviceInfo;
  /**
   * Makes the next assignment check write even when operator and state look unchanged. Each queued
   * eSIM, assignment or force-unassign action clears it when it runs.
   */
  private boolean forceSetOperator;
  private DeviceGpioStateHandler gpioInterpretter;
  /**
   * Compared by reference with the controller's current list to detect a new GPIO report.
   */
  private List<ExternalAgentGpioStatus> processedGpios;
  private boolean processedRecording;

  /**
   * The pairing databases last seen or saved. deviceConfigured seeds them with databases pushed to
   * the device, so a later matching report from the device is not saved back.
   */
  private JsonObject processedBleDb;
  private JsonObject processedBluetoothDb;
  /**
   * SHA-256 hex digest of the last stash string handled, used to skip reparsing an unchanged
   * stash.
   */
  private String processedDspdHash;

  ExternalAgentSavedStatusInDbStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
    this.stateMachine = stateMachine;
    this.controller = controller;
    this.logic = logic;
  }

  void connected() {
    if (logic.getInitSettings().getReadFullDeviceConfiguration() || logic.getSite().developmentMode()) {
      readFullConfiguration = true;
    }
    logDeviceInfo = true;
    forceSetOperator = true;
  }

  void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
    if (changed.users != null) {
      // The field is read once here. The queued lambda replaces the record only if the operator
      // still compares equal to the new record when it runs.
      final PssUserOrGroup foperator = operator;
      if (foperator != null) {
        final PssUserOrGroup newUser = changed.users.get(foperator.getId());
        if (newUser != null) {
          stateMachine.execute("user-silo-change", () -> {
            if (ObjectUtil.areEqual(operator, newUser)) {
              operator = newUser;
            }
          });
        }
      }
    }
    // Kicks the state machine so the next pass re-evaluates the device under the changed
    // certificate settings.
    if (changed.vmaConfigChanged) {
      stateMachine.kick("certificate security changed");
    }
  }

  void deviceConfigured(JsonObject bleDb, JsonObject bluetoothDb) {
    // Null arguments leave the previous processed database in place.
    if (bleDb != null) {
      processedBleDb = bleDb;
    }
    if (bluetoothDb != null) {
      processedBluetoothDb = bluetoothDb;
    }
  }

  PssUserOrGroup getOperator() {
    return operator;
  }

  /** Returns true if a slow action has been queued */
  boolean saveStatusIfRequired() {
    // A sent configuration request takes the whole pass, and nothing else is saved until a later
    // call.
    if (readFullConfigurationIfRequired()) {
      return true;
    }

    final List<Runnable> updateActions = new ArrayList<>();
    /*
     * Saving the assignment should happen after the operator record has been created.
     */
    if (!updateOperatorRecordIfRequired(updateActions)) {
      performStatusUpdatesDependentOnOperator(updateActions);
    }
    saveDeviceLocationIfRequired(updateActions);
    // Pairing databases, the pairing-mutex flag and stashed DBs are considered only while the
    // device is docked.
    if (controller.isDocked()) {
      saveBlePairingDbIfRequired(updateActions);
      saveBluetoothPairingDbIfRequired(updateActions);
      saveOperatorPairingMutexHeld(updateActions);
      saveOperatorDeviceStashedPairingDBsIfRequired(updateActions);
    }
    saveSerialNumberIfRequired(updateActions);
    saveShortIdIfRequired(updateActions);
    logDeviceInfoIfRequired(updateActions);
    updateSelfTestRequestsIfRequired(updateActions);

    // When a slow action is queued, the simple save actions run inside it instead of below.
    if (executeSaveActionsIfRequired(updateActions)) {
      return true;
    }

    // Nothing needed persisting, so firmware and advertised-key updates are applied directly on
    // this thread.
    performSimpleSaveActions();
    if (PssOptionalFeature.hasTvm()) {
      updateGpioStatesIfRequired();
    }
    return false;
  }

  private void performStatusUpdatesDependentOnOperator(List<Runnable> updateActions) {
    saveAssignmentIfRequired(updateActions);
  }

  private boolean executeSaveActionsIfRequired(List<Runnable> updateActions) {
    final DeviceController dc = controller.getController();
    // A pending persist on the device controller alone also queues the slow action, even with an
    // empty action list.
    if (!updateActions.isEmpty() || dc.isPersistRequired()) {
      stateMachine.executeSlowAction("save-device-state", () -> {
        // The Saving status and every queued action run inside one batch, which is closed after
        // the last action.
        try (DeviceUpdateBatch batch = dc.startSynchronousPersistUpdateBatch()) {
          setDeviceStatusSaving();
          performSimpleSaveActions();
          updateActions.forEach(Runnable::run);
        }
      });
      return true;
    }
    return false;
  }

  private void performSimpleSaveActions() {
    controller.setFirmwareInDeviceController();
    controller.updateAdvertisedShareableKeyDescription();
  }

  /** Returns true if a slow action has been queued */
  boolean saveErrorStatusIfRequired() {
    // The error path checks only the location, through the same slow-action mechanism.
    List<Runnable> updateActions = new ArrayList<>();
    saveDeviceLocationIfRequired(updateActions);
    return executeSaveActionsIfRequired(updateActions);
  }

  private void logDeviceInfoIfRequired(List<Runnable> actions) {
    // One-shot. The flag clears when the log action is queued, not when it runs, and only once the
    // device is docked.
    if (logDeviceInfo && controller.isDocked()) {
      logDeviceInfo = false;
      actions.add(() -> controller.getController().logDeviceInfo());
    }
  }

  void updateSelfTestRequestsIfRequired(List<Runnable> actions) {
    final DeviceSelfDiagnosedErrors newResults = controller.getSelfTestResults();
    // A null result means there is nothing to save. A non-null result is written only when it
    // differs from the stored errors.
    if (newResults != null) {
      DeviceSelfDiagnosedErrors currentResults = controller.getController().getDeviceSelfDiagnosedErrors();
      if (!ObjectUtil.areEqual(newResults, currentResults)) {
        actions.add(() -> controller.getController().setDeviceSelfDiagnosedErrors(newResults));
      }
    }
  }

  void disconnected() {
    processedLocation = null;
    if (gpioInterpretter != null) {
      gpioInterpretter.dispose();
      gpioInterpretter = null;
    }

    DeviceController dc = controller.getController();
    // The stored location and board options are cleared only while this state machine holds its
    // lock.
    if (dc != null && stateMachine.lock.hasLock()) {
      dc.setCurrentDeviceLocation(null, null, false);
      dc.setBoardOptions(null);
    }
  }

  /** Returns true if a device configuration request has been sent */
  private boolean readFullConfigurationIfRequired() {
    if (readFullConfiguration) {
      // Cleared before the capability and status check, so each connection makes at most one
      // attempt.
      readFullConfiguration = false;
      if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration) && controller.getAgentStatus() == ExternalAgentDeviceStatus.CONNECTED) {
        stateMachine.sendCommand(ExternalAgentCommandAdto.GetDeviceConfiguration(controller.getDid()), false, new ExternalAgentStateMachine.CommandResponseHandler() {
          @Override public void handleResponse(ExternalAgentCommandResponseAdto response) {
            // A null response counts as failure and sets a temporary Error session status. A
            // response without a configuration is ignored.
            if (response != null) {
              if (response.deviceConfiguration != null) {
                LOG.info("DEV %s CFG %s", controller.getDid(), response.deviceConfiguration);
                controller.mergeConfigurationChanges(response.deviceConfiguration, false);
              }
            }
            else {
              LOG.warn("DEV %s read full config failed", controller.getDid());
              stateMachine.setTempStatus(DeviceStatus.Session.Error);
            }
          }
        });
        return true;
      }
    }
    return false;
  }

  /** returns true if a slow action has been scheduled */
  private boolean updateOperatorRecordIfRequired(List<Runnable> actions) {
    final DeviceOperatorMetadata agentAssignedOperator = controller.getAgentAssignedOperator();
    final String allocated = controller.getAgentAllocatedOperatorName();

    // Re-evaluated when the metadata object changed, when there is no metadata at all, or when the
    // allocated name differs from the metadata name. For example, with the same metadata object
    // named "a" and allocated "a", nothing happens.
    if (processedOperatorMetadata != agentAssignedOperator || (agentAssignedOperator == null || !StringUtil.areEqual(allocated, agentAssignedOperator.getName()))) {
      /* device has changed operator */
      processedOperatorMetadata = agentAssignedOperator;
      if (agentAssignedOperator != null) {
        // An import is needed only when the names differ after lower-casing. On a match this
        // returns false, so the caller saves the assignment directly.
        if (operatorMatches(agentAssignedOperator, operator) == false) {
          // import operator metadata
          actions.add(() -> executeImportOperatorAction(agentAssignedOperator));
          return true;
        }
      }
      else if (allocated == null) {
        // With no metadata and no allocation, the operator is cleared at once rather than through
        // a queued action.
        operator = null;
      }
      else if (PssUserOrGroup.getLowerUserName(allocated).equals(PssUserOrGroup.getLowerUserName(operator)) == false) {
        // import implicit operator
        DeviceOperatorMetadata meta = new DeviceOperatorMetadata(allocated, "");
        processedOperatorMetadata = meta;
        actions.add(() -> executeImportOperatorAction(meta));
        return true;
      }
    }
    return false;
  }

  private void executeImportOperatorAction(DeviceOperatorMetadata agentAssignedOperator) {
    // Runs on the slow-action path with a fresh import cache. The assignment is computed only
    // after the operator field holds the imported record.
    operator = logic.importDeviceOperatorMetadata(agentAssignedOperator, new MetadataImportCache());
    List<Runnable> dependentActions = new ArrayList<>();
    performStatusUpdatesDependentOnOperator(dependentActions);
    dependentActions.forEach(Runnable::run);
  }

  private boolean operatorMatches(DeviceOperatorMetadata agentAssignedOperator, PssUserOrGroup operator) {
    // Either side absent decides the result. Metadata without a name counts as absent, so
    // (metadata with null name, null operator) matches, and (metadata named "a", null operator)
    // does not.
    if (agentAssignedOperator == null || agentAssignedOperator.getName() == null || operator == null) {
      return (agentAssignedOperator == null || agentAssignedOperator.getName() == null) == (operator == null);
    }
    return PssUserOrGroup.getLowerUserName(agentAssignedOperator.getName()).equals(PssUserOrGroup.getLowerUserName(operator));
  }

  private void saveDeviceLocationIfRequired(List<Runnable> actions) {
    DeviceController dc = controller.getController();
    final ExternalAgentDeviceLocationAdto locAdto = controller.getLocation();

    // Skipped when the device controller is missing. The database lookup runs later, inside the
    // queued action.
    if (!ExternalAgentDeviceLocationAdto.areSameLocation(locAdto, processedLocation) && dc != null) {
      actions.add(() -> {
        /* find in db */
        AuditLocation newLocation = null;
        DockControllerController newDockController = null;

        // Priority: no report gives unknown, then dock controller, transfer station, USB base,
        // Wi-Fi with a connected SSID, plain USB, and finally unknown.
        if (locAdto == null) {
          newLocation = AuditLocation.unknown(Basestation.LOCAL);
        }
        else if (locAdto.dockController != null) {
          newDockController = findDockController(locAdto.dockController);
          // When the dock controller cannot be found or added, the location stays null. Nothing is
          // written to the audit table, and the device location is set to null.
          if (newDockController != null) {
            newLocation = AuditLocation.dockController(Basestation.LOCAL, newDockController.getDockController());
          }
        }
        else if (locAdto.transferStation != null) {
          newLocation = AuditLocation.transferStation(Basestation.LOCAL, locAdto.transferStation.station, locAdto.transferStation.room);
        }
        else if (locAdto.usbBase != null) {
          newLocation = AuditLocation.usbBase(Basestation.LOCAL, locAdto.usbBase.identifier);
        }
        else if (locAdto.wifi != null && locAdto.wifi.connectedSsid != null) {
          newLocation = AuditLocation.wifi(Basestation.LOCAL, locAdto.wifi.connectedSsid.toString());
        }
        else if (locAdto.usb != null) {
          newLocation = AuditLocation.usb(Basestation.LOCAL);
        }
        else {
          newLocation = AuditLocation.unknown(Basestation.LOCAL);
        }

        /* create in database and commit */
        if (newLocation != null) {
          try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // findOrCreate yields the stored row, which replaces the transient location before it
            // is set on the device.
            newLocation = ctxt.db.auditLocation.findOrCreate(newLocation);
            ctxt.commit();
          }
        }

        /* set on device */
        processedLocation = locAdto;
        dc.setCurrentDeviceLocation(newLocation, newDockController, controller.isDocked());
      });
    }
  }

  private void saveBlePairingDbIfRequired(List<Runnable> actions) {
    final JsonObject bleDb = controller.getBlePairings();
    // A new object with equal content only updates the reference. A database is saved only when
    // its content changed.
    if (bleDb != null && processedBleDb != bleDb) {
      if (bleDb.equals(processedBleDb)) {
        processedBleDb = bleDb;
      }
      else {
        /* BLE pairing database on device has changed */
        final DeviceConfigurationMetadata configMeta = controller.getConfigMetadata();
        actions.add(() -> {
          if (operator != null) {
            try {
              // The first argument is true when the config metadata carries an hap entry. A false
              // return marks the pairing database as rejected.
              if (!logic.deviceLogic().btPairingDbLogic().saveBlePairingDatabase(configMeta != null && configMeta.hap != null, operator, bleDb)) {
                controller.setRejectedPairingDatabase();
              }
            }
            catch (Throwable t) {
              LOG.error(t, "Error saving BLE pairing database for %s", operator);
            }
          }
          else if (BluetoothPairingDbLogic.isEmptyBleDb(bleDb) == false) {
            LOG.error("Cannot save BLE pairing DB for device %s: no operator", controller.getDid());
          }
          processedBleDb = bleDb;
        });
      }
    }
  }

  private void saveBluetoothPairingDbIfRequired(List<Runnable> actions) {
    final JsonObject bluetoothDb = controller.getBluetoothPairings();
    if (bluetoothDb != null && processedBluetoothDb != bluetoothDb) {
      if (bluetoothDb.equals(processedBluetoothDb)) {
        processedBluetoothDb = bluetoothDb;
      }
      else {
        /* bluetooth (classic) pairing database on device has changed */
        actions.add(() -> {
          if (operator != null) {
            try {
              if (!logic.deviceLogic().btPairingDbLogic().saveBluetoothPairingDatabase(operator, bluetoothDb)) {
                controller.setRejectedPairingDatabase();
              }
            }
            catch (Throwable t) {
              LOG.error(t, "Error saving BT pairing database for %s", operator);
            }
          }
          else if (BluetoothPairingDbLogic.isEmptyBluetoothDb(bluetoothDb) == false) {
            LOG.error("Cannot save BT pairing DB for device %s: no operator", controller.getDid());
          }
          processedBluetoothDb = bluetoothDb;
        });
      }
    }
  }

  private void saveOperatorPairingMutexHeld(List<Runnable> actions) {
    DeviceController dc = controller.getController();
    // Queued when the stored flag differs from what should be recorded. The action reads the value
    // again when it runs.
    if (dc != null && dc.getHasOperatorPairingMutex() != controller.shouldRecordHasOperatorPairingMutex()) {
      actions.add(() -> dc.setHasOperatorPairingMutex(controller.shouldRecordHasOperatorPairingMutex()));
    }
  }

  void saveOperatorDeviceStashedPairingDBsIfRequired(List<Runnable> actions) {
    String dspd = controller.getConfigMetadata() != null ? controller.getConfigMetadata().dspd : null;

    if (StringUtil.isNotEmpty(dspd)) {
      // Each pass hashes the stash text, and an unchanged hash skips the JSON parse.
      String dspdHash = DigestController.createSha256Digest(dspd.getBytes(StandardCharsets.UTF_8));
      if (processedDspdHash != null && processedDspdHash.equals(dspdHash)) {
        // no change, don't process
        return;
      }
      JsonObject stash = ConfigGsonBuilder.createSimpleGson().fromJson(dspd, JsonObject.class);
      // A null or empty stash is marked processed with no action queued.
      if (stash == null || stash.size() == 0) {
        processedDspdHash = dspdHash;
        return;
      }
      actions.add(() -> {
        processDspdStash(stash);
        // The hash is recorded only after the stash has been processed inside the slow action.
        processedDspdHash = dspdHash;
      });
    }
  }

  void processDspdStash(JsonObject stash) {
    // Each key is a user name, and its value is treated as an object that may hold "ble" and "bt"
    // databases. Users that cannot be found are skipped. The save results are not checked.
    for (Map.Entry<String,JsonElement> entry : stash.entrySet()) {
      String user = entry.getKey();
      JsonObject data = ((JsonObject) entry.getValue());
      JsonElement ble = data.get("ble");
      JsonElement bt = data.get("bt");

      if (ble instanceof JsonObject || bt instanceof JsonObject) {
        PssUserOrGroup dbOperator = logic.userAndGroupLogic().findPssUser(user);
        if (dbOperator != null) {
          if (bt instanceof JsonObject) {
            logic.deviceLogic().btPairingDbLogic().saveBluetoothPairingDatabase(dbOperator, (JsonObject) bt);
          }
          if (ble instanceof JsonObject) {
            logic.deviceLogic().btPairingDbLogic().saveBlePairingDatabase(false, dbOperator, (JsonObject) ble);
          }
        }
      }
    }
  }

  private void saveSerialNumberIfRequired(List<Runnable> actions) {
    DeviceController dc = controller.getController();
    String serialNumber = controller.getSerialNumber();
    // A null serial from the agent is never written. The action reads the serial again when it
    // runs.
    if (serialNumber != null && StringUtil.areEqual(serialNumber, dc.getSerialNumber()) == false) {
      actions.add(() -> dc.setSerialNumber(controller.getSerialNumber()));
    }
  }

  private void saveShortIdIfRequired(List<Runnable> actions) {
    DeviceController dc = controller.getController();
    String advertisedShortId = controller.getAdvertisedShortId();

    // Vehicles are skipped, and the advertised short id is not written while a short-id change is
    // still pending in the configuration.
    if (dc.isVehicle() == false && advertisedShortId != null && StringUtil.areEqual(advertisedShortId, dc.getShortId()) == false && stateMachine.configuration.hasPendingShortIdChange() == false) {
      actions.add(() -> dc.setShortIdInDatabase(controller.getAdvertisedShortId()));
    }
  }

  private void saveAssignmentIfRequired(List<Runnable> actions) {
    if (controller.getController().isVehicle()) {
      return;
    }
    if (stateMachine.configuration.hasPendingAssignment()) {
      /* an assignment change is already pending */
      return;
    }
    DeviceOperatorMetadata agentAssignedOperator = controller.getAgentAssignedOperator();
    String alloc = controller.getConfigMetadata() != null ? controller.getConfigMetadata().alloc : null;
    DeviceController dc = controller.getController();
    DeviceAssignmentState assignmentState;

    // eSIM provisioning takes precedence. With an operator: auto-reassign gives PERMANENT, an
    // allocation gives SINGLE_TOUCH_ALLOCATED, and otherwise a stored single-trip state is kept
    // while any other becomes SINGLE_TOUCH_POOL. Without an operator: an allocation gives
    // ALLOCATED, and otherwise the result is UNASSIGNED.
    if (controller.getEsimInfo() != null && controller.getEsimInfo().state == EsimInfoAdto.EsimState.provisioning) {
      assignmentState = DeviceAssignmentState.ESIM_PROVISIONING;
    }
    else if (agentAssignedOperator != null) {
      if (controller.getAgentAutoReassign()) {
        assignmentState = DeviceAssignmentState.PERMANENT;
      }
      else if (alloc != null) {
        assignmentState = DeviceAssignmentState.SINGLE_TOUCH_ALLOCATED;
      }
      else {
        DeviceAssignmentState currState = dc.getAssignmentState();
        if (currState.isSingleTrip() == false) {
          currState = DeviceAssignmentState.SINGLE_TOUCH_POOL;
        }
        assignmentState = currState;
      }
    }
    else if (alloc != null) {
      assignmentState = DeviceAssignmentState.ALLOCATED;
    }
    else {
      assignmentState = DeviceAssignmentState.UNASSIGNED;
    }

    // These suppliers run again inside the queued action, so a decision that no longer holds at
    // run time is dropped. An assignment is written when forced or when operator or state differ,
    // but never for a force-unassigned device.
    BooleanSupplier performAssignment = () -> (forceSetOperator || ObjectUtil.areEqual(dc.getAssignedOperator(), operator) == false || dc.getAssignmentState() != assignmentState) && dc.wasDeviceForceUnassigned() == false;
    // Applies when the stored state is ESIM_PROVISIONING and the computed state is not, meaning
    // provisioning has ended.
    BooleanSupplier performEsimProvisioning = () -> performAssignment.getAsBoolean() && dc.getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING && assignmentState != DeviceAssignmentState.ESIM_PROVISIONING;
    BooleanSupplier performForceUnassign = () -> forceSetOperator && dc.wasDeviceForceUnassigned();

    // Only one of the three actions is queued, in this order of precedence.
    if (performEsimProvisioning.getAsBoolean()) {
       addEsimProvisioningAction(actions, dc, performEsimProvisioning);
    }
    else if (performAssignment.getAsBoolean()) {
      // The operator is passed by value, so the action writes the operator seen now, while its
      // condition reads the field again at run time.
      addAssignmentAction(actions, dc, performAssignment, operator, assignmentState);
    }
    else if (performForceUnassign.getAsBoolean()) {
      addForceUnassignAction(actions, dc, performForceUnassign);
    }
  }

  private void addEsimProvisioningAction(List<Runnable> actions, DeviceController dc, BooleanSupplier condition) {
    actions.add(() -> {
      if (condition.getAsBoolean()) {
        stateMachine.esimProvision.updateStatusOnProvisioningStopped();
        dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
      }
      // Cleared whether or not the condition still held at run time.
      forceSetOperator = false;
    });
  }

  private void addAssignmentAction(List<Runnable> actions, DeviceController dc, BooleanSupplier condition, PssUserOrGroup operator, DeviceAssignmentState assignmentState) {
    actions.add(() -> {
      if (condition.getAsBoolean()) {
        LOG.info("DEV %s saveAssignment %s,%s->%s,%ss", controller.getDid(), dc.getAssignedOperator(), dc.getAssignmentState(), operator, assignmentState);
        dc.setAssignedOperator(operator, assignmentState);
        if (operator == null) {
          dc.setProfileInfo(null);
        }
      }
      forceSetOperator = false;
    });
  }

  private void addForceUnassignAction(List<Runnable> actions, DeviceController dc, BooleanSupplier condition) {
    actions.add(() -> {
      if (condition.getAsBoolean()) {
        // A forced pass on a device that was force-unassigned sends a return-to-base request with
        // an empty completion callback.
        dc.requestReturnToBase(false, true, true, () -> {});
      }
      forceSetOperator = false;
    });
  }

  private void updateGpioStatesIfRequired() {
    DeviceController dc = controller.getController();
    if (dc != null) {
      final List<ExternalAgentGpioStatus> gpioStatus = controller.getGpioStatus();
      // A null recording flag is treated as false.
      final boolean recording = Boolean.TRUE.equals(controller.isRecording());

      // The list is compared by reference. The handler is created lazily with the rules current at
      // that moment and is disposed on disconnect.
      if (gpioStatus != processedGpios || processedRecording != recording) {
        processedGpios = gpioStatus;
        processedRecording = recording;
  
        if (gpioInterpretter == null) {
          gpioInterpretter = new DeviceGpioStateHandler(dc, logic.tvmLogic().getGpioRules());
        }
        gpioInterpretter.gpiosUpdated(recording, gpioStatus);
      }
    }
  }

  private DockControllerController findDockController(DockControllerLocationAdto dc) {
    // Looks up or registers the dock controller by its did, filling in only its short id and
    // serial, with "agent" passed as the last argument.
    DockControllerStatusUpdate newDc = new DockControllerStatusUpdate(dc.did);
    newDc.setDeviceInfo(dc.shortId, dc.serial, null, null, null);
    return logic.dockControllerLogic().findOrAddDockController(newDc, "agent");
  }

  private DeviceStatus getStatus() {
    DeviceController dc = controller.getController();
    return dc.getStatus();
  }

  private void setDeviceStatusSaving() {
    // While downloads control the device status, the Saving status is not set.
    if (!stateMachine.downloads.isControllingDeviceStatus()) {
      getStatus().setSessionStatus(DeviceStatus.Session.Saving, false);
    }
  }
}
