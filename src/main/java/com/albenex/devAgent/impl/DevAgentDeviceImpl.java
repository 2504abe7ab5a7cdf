/*
 * Keeps one device's state on the agent side and turns each change into fields of a pending status
 * DTO that the agent batches for the backend. It also runs a challenge-response check of the
 * device's shareable key and executes backend commands through the device listener. Setters such
 * as setConfigInfo, setLocation and setFiles compare new values with stored ones. When
 * startStatusUpdate returns true, they write only the changed fields and close the update with
 * endStatusUpdate. What reaches the DTO depends on visibility: nothing until a status exists,
 * public fields before authentication, and every field once AUTHENTICATED. Commands are gated by
 * auth state, and those that need the listener are queued as tasks that run one at a time on the
 * agent executor.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler.AdditionalCommandCompleteCallback;
import com.albenex.devAgent.DevAgentCustomStatusHandler;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceChargeStatus;
import com.albenex.devAgent.DevAgentDeviceConfig;
import com.albenex.devAgent.DevAgentDeviceCustomConfig;
import com.albenex.devAgent.DevAgentDeviceCustomInfo;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceListener.DeviceFullConfigCallback;
import com.albenex.devAgent.DevAgentDeviceListener.FactoryResetRequestedCallback;
import com.albenex.devAgent.DevAgentDeviceListener.ReadCustomConfigCallback;
import com.albenex.devAgent.DevAgentDeviceListener.UpgradeRequestedCallback;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.DevAgentHttpClient.HttpRequest;
import com.albenex.devAgent.DevAgentUpgradeState;
import com.albenex.devAgent.impl.dto.BatteryStatus;
import com.albenex.devAgent.impl.dto.ChargerStatus;
import com.albenex.devAgent.impl.dto.DeviceConfigurationDto;
import com.albenex.devAgent.impl.dto.ErrorDto;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceLocationDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceStatus;
import com.albenex.devAgent.impl.dto.ExternalAgentFileDto;
import com.albenex.devAgent.impl.dto.ExternalAgentFileElementDto;
import com.albenex.devAgent.impl.dto.ExternalAgentFirmwareDto;
import com.albenex.devAgent.impl.dto.ExternalAgentHardwareDto;
import com.albenex.devAgent.impl.dto.ExternalAgentUpgradeStatusDto;
import com.albenex.devAgent.impl.dto.ExternalAgentUpgradeStatusDto.UpgradeState;
import com.albenex.devAgent.impl.dto.KeyDto;
import com.albenex.devAgent.impl.dto.TouchAssignEnable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a device registered with the DevAgent.
 * 
 * <p>
 * A DevAgentDeviceImpl object represents the trusted source of state for the
 * device. This implementation has the responsibility of propagating changes in
 * device state to the backend.
 * 
 * <p>
 * Direct access to fields of a DevAgentDeviceImpl must be handled with
 * synchronized (agent) {} where agent is the parent DevAgentImpl object.
 * Deadlock must be avoided by respecting the external locking conventions of
 * DevAgentImpl, in particular not taking the DevAgentImpl lock while making
 * calls to the listener.
 * 
 */
@SuppressWarnings("javadoc")
class DevAgentDeviceImpl implements DevAgentDevice {

   // states for the state machine
   private static enum State {
      /**
       * disconnect resets the state to UNDETERMINED. While in it, a key change in setConfigInfo
       * only stores the key; the state machine waits for startInitialAuth.
       */
      UNDETERMINED, // no authentication info received
      AWAIT_CHALLENGE, // waiting to send mutual auth challenge
      ISSUED_CHALLENGE, // waiting for mutual auth response
      CONFIGURING, // unused
      UNCONFIGURED, // no shareable key received yet
      AUTHENTICATED, // well-behaved customer device
      UNAUTHENTICATED, // device has been suspended for failed auth response
   }

   /**
    * Starting auth retry delay. authFailed waits the current value and then advances it through
    * DevAgentImpl.getNextTimeoutMs, while authUnconfigured and authSucceeded reset it to this
    * value.
    */
   private static final int RETRY_AUTH_TIMEOUT_INITIAL_MS = 5000;
   /**
    * Field removed from an incoming assignment object in updateDeviceConfiguration, so the
    * assignment opaque handed on never carries it.
    */
   private static final String TOUCH_ASSIGN_FIELD_NAME = "touchAssign";

   /**
    * Parent agent. Its monitor guards the fields here, and its executor runs listener tasks,
    * callbacks and the auth retry timer.
    */
   final DevAgentImpl                 agent;

   private State                      state                  = State.UNDETERMINED;

   private int 						  authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
   /**
    * Retry scheduled by authFailed. It is cancelled whenever the state machine restarts or the
    * agent disconnects, so at most one retry is pending.
    */
   private ScheduledFuture<?>         authRetryTimer;


   /**
    * Records how much of the status has already been written into pendingStatus. startStatusUpdate
    * compares it with the freshly computed level so that the fields a promotion needs are copied
    * once.
    */
   private enum StatusVisibility {
      HIDDEN, PUBLIC, PRIVATE
   }

   /**
    * The custom configuration schema type, or null if there is none.
    */
   private Class<? extends DevAgentDeviceCustomConfig> extraConfigClass;

   /**
    * Supplies the DTO class and custom status logic. The constructor uses
    * DefaultCustomStatusHandler when the setup config gives none.
    */
   private DevAgentCustomStatusHandler                 customStatusHandler;

   /**
    * Last values passed to setConfigInfo. updateDeviceConfiguration falls back to them for fields
    * the backend omits, and re-applies config only when setConfig shows that setConfigInfo has
    * run.
    */
   boolean                            setConfig;
   String                             setConfigOpaque;
   String                             setAssignmentOpaque;
   String                             setPublicKeyOpaque;
   DevAgentDeviceCustomInfo           setCustomStatus;

   private JsonObject                 setBlePairings;

   /**
    * When true, startAuthStateMachine goes straight to authSucceeded without any key check.
    */
   private boolean                    skipAuth;
   String                             did;

   /**
    * Built from the shareable key in setConfigInfo. It is null when there is no key or when
    * decoding failed; startAuthStateMachine treats these two cases as UNCONFIGURED and as failed
    * auth.
    */
   KeyChallengeGenerator              challengeGenerator;

   /**
    * Nesting depth of status updates. The outermost update starts and ends the
    * agent's status batch.
    */
   private int                        statusUpdateCount;
   DevAgentDeviceListener             listener;
   /**
    * Listener commands wait here. runningListenerTask is the one task that has been dispatched to
    * the executor and has not yet completed.
    */
   private Queue<ListenerTask>        listenerTasks          = new LinkedList<ListenerTask>();
   private ListenerTask               runningListenerTask;

   // ongoing file upload
   DevAgentHttpClient.HttpRequest     uploadRequest;
   /**
    * Completion of the UPLOAD command that is in flight. It is completed by uploadComplete, or
    * completed early when a newer upload replaces it.
    */
   private CommandCallback            uploadCallback;

   /**
    * Status DTO being filled for the agent. startStatusUpdate creates it lazily, and
    * agentDisconnected drops it.
    */
   ExternalAgentDeviceDto             pendingStatus;
   private StatusVisibility           statusVisibility       = StatusVisibility.HIDDEN;
   private ExternalAgentDeviceStatus  status;
   private String                     deviceType;
   String                             name;
   private String                     firmwareId;
   private String                     firmwareName;
   private String                     hardwareRevision;

   /**
    * Last location and configuration trees. New trees are compared with these, so identical
    * repeated calls send nothing.
    */
   private JsonElement                location;
   private JsonElement                configuration;
   private BatteryStatus              batteryStatus;
   /**
    * Matches the value that READY_TO_UPGRADE maps to in setUpgradeStatus.
    */
   private UpgradeState               upgradeState           = UpgradeState.awaiting_recovery_image;
   private int                        upgradePercent;
   private KeyDto                     reportKey;
   private ErrorDto                   error;
   /**
    * Known files keyed by name. setFiles and addFiles skip entries whose names are empty.
    */
   HashMap<String, DevAgentFile>      files                  = new HashMap<String, DevAgentFile>();
   /**
    * Stored custom status, compared by the handler in setCustomStatus and copied into the DTO on
    * promotion to PRIVATE.
    */
   private Object                     customStatus;

   /**
    * The asserts only check when assertions are enabled. The device starts UNDETERMINED and hidden
    * until startInitialAuth sets a status.
    */
   public DevAgentDeviceImpl(DevAgentImpl agent, DevAgentDeviceSetupConfig config, DevAgentDeviceListener listener) {
      assert config != null;
      assert listener != null;
      assert config.did != null;
      assert config.deviceType != null;

      customStatusHandler = (config.customStatusHandler != null) ? config.customStatusHandler : new DefaultCustomStatusHandler();

      this.agent = agent;
      this.did = config.did;
      this.deviceType = config.deviceType;
      this.listener = listener;
      this.extraConfigClass = config.extraConfigClass;
      this.firmwareId = config.firmwareId;
      this.firmwareName = config.firmwareName;
      this.hardwareRevision = config.hardwareRevision;
      this.skipAuth = config.skipAuth;
   }

   @Override
   public void setConfigInfo(String name, String configOpaque, String assignment, String publicKeyOpaque,
         DevAgentDeviceCustomInfo status, JsonObject blePairings) {
      agent.logInfo("setConfigInfo(%s, %s, %s, %s, %s)", name, configOpaque, assignment, publicKeyOpaque, status != null);
      setConfig = true;
      synchronized (agent) {
         agent.startStatusBatch();
         try {
            // Computed before setPublicKeyOpaque is overwritten; it decides below whether auth
            // state is reset.
            boolean keyChanged = !Util.areEqual(publicKeyOpaque, setPublicKeyOpaque);
            this.setConfigOpaque = configOpaque;
            this.setAssignmentOpaque = assignment;
            this.setPublicKeyOpaque = publicKeyOpaque;
            this.setCustomStatus = status;

            // simple status field updates
            name = Util.isEmpty(name) ? did : name;
            // An empty name falls back to the device id. The short id is a public field, so it is
            // sent even before authentication.
            if (!Util.areEqual(name, this.name)) {
               this.name = name;
               if (startStatusUpdate(false)) {
                  pendingStatus.shortId = name;
                  endStatusUpdate();
               }
            }

            // A null blePairings is remembered, but only a non-null value is written to the
            // pending status.
            if (!Util.areEqual(blePairings, this.setBlePairings)) {
               this.setBlePairings = blePairings;
               if (blePairings != null && startStatusUpdate(false)) {
                  pendingStatus.blePairings = blePairings;
                  endStatusUpdate();
               }
            }

            // The configuration tree is rebuilt from the opaques on every call. It is sent only if
            // it differs from the stored tree.
            DeviceConfigurationDto dto = new DeviceConfigurationDto();
            dto.opaque = Util.safeConvertOpaqueToTree(agent, configOpaque);
            dto.assignment = Util.safeConvertOpaqueToTree(agent, assignment);
            KeyDto shareableKeyInfo = Util.safeParseOpaque(agent, publicKeyOpaque, KeyDto.class);
            
            // if the key changes we need to clear auth state and restart the state machine
            if (keyChanged) {
               // The old generator is dropped first, so a failed decode leaves none.
               // startAuthStateMachine then reports failed auth.
               challengeGenerator = null;

               if (shareableKeyInfo != null) {
                  // only report the key fingerprint and description, never the public key
                  reportKey = new KeyDto();
                  reportKey.fingerprint = shareableKeyInfo.fingerprint;
                  reportKey.description = shareableKeyInfo.description;

                  // create the cryptographic challenge generator
                  try {
                     challengeGenerator = new KeyChallengeGenerator(shareableKeyInfo);
                     agent.logInfo("Decoded public key");
                  } catch (Throwable t) {
                     agent.logError(t, "Failed to decode public key");
                  }
               } else {
                  reportKey = null;
                  challengeGenerator = null;
               }

               // Before startInitialAuth the new key is only stored. Afterwards the machine
               // restarts with it, for example from AUTHENTICATED back to AWAIT_CHALLENGE.
               if (state != State.UNDETERMINED) {
                  startAuthStateMachine();
               }
            }
            // Set whether or not the key changed, so the configuration always carries the current
            // fingerprint and description.
            dto.shareableKey = reportKey;

            JsonElement newConfig = agent.gson.toJsonTree(dto);
            // Custom status info is merged into the same tree, so a change in it alone also
            // resends the configuration.
            if (status != null) {
               Util.merge(newConfig, Util.safeConvertOpaqueToTree(agent, status));
            }
            if (!Util.areEqual(configuration, newConfig)) {
               configuration = newConfig;
               // Configuration is private: it is written only once the device is AUTHENTICATED,
               // and until then it is added on promotion.
               if (startStatusUpdate(true)) {
                  pendingStatus.configuration = newConfig;
                  endStatusUpdate();
               }
            }
         } finally {
            // Closes the batch opened above even when a step throws.
            agent.endStatusBatch();
         }
      }
   }

   @Override
   public void setLocation(boolean docked, int dockingCount, String locationOpaque, Long maxUploadBps) {
      // The DTO and the opaque merge are built outside the lock; only the compare-and-store needs
      // it.
      ExternalAgentDeviceLocationDto dto = new ExternalAgentDeviceLocationDto();
      dto.docked = docked;
      dto.dockingCount = dockingCount;
      dto.maxUploadSpeed_bps = maxUploadBps;

      JsonElement newLocation = agent.gson.toJsonTree(dto);

      Util.merge(newLocation, Util.safeConvertOpaqueToTree(agent, locationOpaque));
      synchronized (agent) {
         if (!Util.areEqual(location, newLocation)) {
            location = newLocation;
            // Location is public, so it is also sent for unauthenticated devices.
            if (startStatusUpdate(false)) {
               pendingStatus.location = newLocation;
               endStatusUpdate();
            }
         }
      }
   }

   @Override
   public void setCustomStatus(Object newCustomStatus) {
      synchronized (agent) {
         // The handler's baseline is used for the first comparison. The default handler returns
         // null, so this line runs on every call.
         if (customStatus == null) {
            customStatus = customStatusHandler.createCustomStatus();
         }

         if (customStatusHandler.haveFieldsChanged(customStatus, newCustomStatus)) {
            // Custom status needs authentication. Otherwise the handler is still called, with a
            // null target DTO.
            if (startStatusUpdate(true)) {
               customStatusHandler.copyStatusToDto(pendingStatus, customStatus, newCustomStatus);
               endStatusUpdate();
            } else {
               customStatusHandler.copyStatusToDto(null, customStatus, newCustomStatus);
            }
         }
      }
   }
   
   @Override
   public void sendTouchAssign(String tagId) {
      synchronized (agent) {
         // Forwards the tag with this device's id to the agent, under its lock; no device state
         // changes here.
         agent.sendTouchAssign(did, tagId);
      }
   }

   @Override
   public void setUpgradeStatus(DevAgentUpgradeState state, int percentComplete) {
      UpgradeState newState;
      // Maps public upgrade states to the wire states before the lock is taken. A null state makes
      // the switch throw NullPointerException, and an unmapped value throws an Error.
      switch (state) {
      case READY_TO_UPGRADE:
         newState = ExternalAgentUpgradeStatusDto.UpgradeState.awaiting_recovery_image;
         break;
      case DOWNLOADING:
         newState = ExternalAgentUpgradeStatusDto.UpgradeState.fetching_filesystem_archive;
         break;
      case CHECKING:
         newState = ExternalAgentUpgradeStatusDto.UpgradeState.checking_filesystem_archive;
         break;
      case WRITING:
         newState = ExternalAgentUpgradeStatusDto.UpgradeState.writing_filesystem;
         break;
      case REBOOTING:
         newState = ExternalAgentUpgradeStatusDto.UpgradeState.booting_bootstrap_image;
         break;
      default:
         throw new Error("invalid upgrade state " + state);
      }
      synchronized (agent) {
         // Sent only on a change. For example, WRITING at 40 reported twice sends once.
         if (upgradeState != newState || upgradePercent != percentComplete) {
            upgradeState = newState;
            upgradePercent = percentComplete;
            if (startStatusUpdate(false)) {
               // Upgrade status may already be in the pending DTO from a promotion; only a freshly
               // created one needs the running image id.
               if (pendingStatus.upgradeStatus == null) {
                  pendingStatus.upgradeStatus = new ExternalAgentUpgradeStatusDto();
                  pendingStatus.upgradeStatus.runningImgId = firmwareId;
               }
               pendingStatus.upgradeStatus.state = newState;
               pendingStatus.upgradeStatus.percent = percentComplete;
               endStatusUpdate();
            }
         }
      }
   }

   @Override
   public void setChargeStatus(DevAgentDeviceChargeStatus chargeStatus) {
      // Built outside the lock; a null charge status becomes unknown.
      BatteryStatus newStatus = createBatteryStatus(chargeStatus);
      synchronized (agent) {
         // Battery status is private and is sent only when AUTHENTICATED.
         if (!Util.areEqual(batteryStatus, newStatus)) {
            batteryStatus = newStatus;
            if (startStatusUpdate(true)) {
               pendingStatus.batteryStatus = newStatus;
               endStatusUpdate();
            }
         }
      }
   }

   private BatteryStatus createBatteryStatus(DevAgentDeviceChargeStatus chargeStatus) {
      if (chargeStatus == null) {
         return new BatteryStatus(ChargerStatus.unknown);
      }
      // Every value other than CHARGED and CHARGING maps to unknown.
      switch (chargeStatus) {
      case CHARGED:
         return new BatteryStatus(ChargerStatus.done);
      case CHARGING:
         return new BatteryStatus(ChargerStatus.charge);
      default:
         return new BatteryStatus(ChargerStatus.unknown);
      }
   }

   @Override
   public void setFiles(List<DevAgentFile> files) {
      synchronized (agent) {
         // setFiles replaces the whole set. New names become discovered entries, and names that
         // disappear become deleted entries, both only if an update can be sent.
         boolean updating = startStatusUpdate(true);

         // The old map is kept to diff against. Example: with old files {a, b} and a new list [a
         // (same object), c, a again], a is kept without a report, c is reported discovered, the
         // second a is ignored, and b is reported deleted.
         HashMap<String, DevAgentFile> oldFiles = this.files;
         this.files = new HashMap<String, DevAgentFile>();
         if (files != null) {
            for (DevAgentFile file : files) {
               // Empty names and repeated names are dropped, so the first occurrence of a name
               // wins.
               if ((Util.isEmpty(file.name)) || (this.files.containsKey(file.name))) {
                  continue;
               }
               this.files.put(file.name, file);

               // drop the file from oldFiles; report it only if it is new or a different object
               if (updating && oldFiles.remove(file.name) != file) {
                  addNewFileToPendingStatus(file);
               }
            }
         }

         // now oldFiles contains all of the files so we should send removed messages
         // to the server
         if (updating) {
            for (DevAgentFile oldFile : oldFiles.values()) {
               addDeletedFileToPendingStatus(oldFile);
            }
            endStatusUpdate();
         }
      }
   }

   @Override
   public void addFiles(List<DevAgentFile> files) {
      synchronized (agent) {
         if (files != null) {
            // Unlike setFiles, a name that is already present is replaced and reported again as
            // discovered, and nothing is reported deleted.
            boolean updating = startStatusUpdate(true);
            for (DevAgentFile file : files) {
               if (Util.isEmpty(file.name)) {
                  continue;
               }
               this.files.put(file.name, file);
               if (updating) {
                  addNewFileToPendingStatus(file);
               }
            }
            if (updating) {
               endStatusUpdate();
            }
         }
      }
   }

   @Override
   public void removeFiles(List<DevAgentFile> files) {
      synchronized (agent) {
         if (files != null) {
            boolean updating = startStatusUpdate(true);
            for (DevAgentFile file : files) {
               // Files are matched by name only. A name that is not known is ignored, and nothing
               // is reported for it.
               DevAgentFile oldFile = this.files.remove(file.name);
               if (updating && oldFile != null) {
                  addDeletedFileToPendingStatus(oldFile);
               }
            }
            if (updating) {
               endStatusUpdate();
            }
         }
      }
   }

   /**
    * Appends one discovered-file entry to pendingStatus, so it must run only between a successful
    * startStatusUpdate and endStatusUpdate. The file name is used as both the device file and the
    * import file.
    */
   private void addNewFileToPendingStatus(DevAgentFile file) {
      // discard all multi-file assets if agent is single-file only
      if (file.elements != null && !file.elements.isEmpty() && !agent.supportsMultiFileAssets()) {
         return;
      }

      if (pendingStatus.discoveredFiles == null) {
         pendingStatus.discoveredFiles = new ArrayList<ExternalAgentFileDto>();
      }
      ExternalAgentFileDto dto = new ExternalAgentFileDto();
      dto.deviceFile = file.name;
      dto.importFile = file.name;
      dto.startTimestamp = file.startTime;
      dto.size = file.length;
      dto.flags = file.flags;

      dto.recordingUuid = file.recordingUuid == null ? null : file.recordingUuid.toString();

      dto.fileIndex = file.recordingFileIndex;

      dto.operator = Util.safeConvertOpaqueToTree(agent, file.operator);
      // The duration is scaled by 90000 and rounded, so 2.5 becomes 225000; a null duration stays
      // null.
      dto.durationInTicks = file.duration == null ? null : Long.valueOf(Math.round(file.duration.doubleValue() * 90000));
      // Only the name and length of each element are sent.
      if (file.elements != null && !file.elements.isEmpty()) {
         dto.elements = new ArrayList<ExternalAgentFileElementDto>(file.elements.size());
         for (DevAgentFile element : file.elements) {
            ExternalAgentFileElementDto edto = new ExternalAgentFileElementDto();
            edto.deviceFile = element.name;
            edto.size = element.length;
            dto.elements.add(edto);
         }
      }
      pendingStatus.discoveredFiles.add(dto);
   }

   /**
    * Like addNewFileToPendingStatus, this needs an open status update. A multi-file asset that was
    * skipped when added in single-file mode is skipped here as well.
    */
   final void addDeletedFileToPendingStatus(DevAgentFile oldFile) {
      // discard all multi-file assets if agent is single-file only
      if (oldFile.elements != null && !oldFile.elements.isEmpty() && !agent.supportsMultiFileAssets()) {
         return;
      }
      if (pendingStatus.deletedFiles == null) {
         pendingStatus.deletedFiles = new ArrayList<String>();
      }
      pendingStatus.deletedFiles.add(oldFile.name);
   }

   void startInitialAuth() {
      // Clearing the status hides the device. On the AWAIT_CHALLENGE path it stays hidden until
      // the challenge is answered, so the first status sent already reflects the auth outcome.
      status = null;
      startAuthStateMachine();
   }

   boolean isAuthInProgress() {
      // True only while a challenge is waiting to be sent or waiting for its response.
      switch (state) {
      case AWAIT_CHALLENGE:
      case ISSUED_CHALLENGE:
         return true;
      default:
         return false;
      }
   }

   /**
    * Resets the device state when the agent disconnects.
    */
   void agentDisconnected() {
      // The retry timer is cancelled first so that a pending retry cannot restart auth after the
      // reset.
      cancelAuthRetryTimer();
      state = State.UNDETERMINED;

      statusVisibility = StatusVisibility.HIDDEN;
      status = null;
      pendingStatus = null;
      // Queued listener tasks are discarded without completing their callbacks.
      listenerTasks.clear();

      // The upload callback is dropped without completion, and the request is aborted after both
      // fields are cleared.
      DevAgentHttpClient.HttpRequest uploadRequest = this.uploadRequest;
      this.uploadRequest = null;
      uploadCallback = null;
      if (uploadRequest != null) {
         uploadRequest.abort();
      }
   }

   /**
    * Performs a small piece of work associated with the device if this is
    * required. Return false if no work is available right now.
    */
   boolean startWork() {
      // Only a device waiting to send its challenge has work. Returning true tells the caller that
      // an item has started, and authChallengeResponse later ends it with completedWorkItem.
      if (state == State.AWAIT_CHALLENGE) {
         // see if we can start our auth challenge
         if (startAuthChallenge()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Moves the auth state machine to the state matching the current key
    * configuration.
    */
   private void startAuthStateMachine() {
      // Restarting always cancels a pending retry so that an old timer cannot fire into the new
      // run.
      cancelAuthRetryTimer();

      // Order matters: skipAuth wins, then a missing key means UNCONFIGURED, then a key that
      // failed to decode counts as failed auth. Only a usable generator leads to a challenge.
      if (skipAuth) {
         authSucceeded();
      } else if (reportKey == null) {
         authUnconfigured();
      } else if (challengeGenerator == null) {
         authFailed();
      } else {
         // The challenge is not sent here; the agent is told that work is waiting and later calls
         // startWork.
         state = State.AWAIT_CHALLENGE;
         agent.deviceWorkRequired();
      }
   }

   /**
    * Sends an auth challenge to the backend.
    */
   private boolean startAuthChallenge() {
      try {
         // The state moves to ISSUED_CHALLENGE before sending, so authChallengeResponse accepts
         // the reply. A failure to build the challenge counts as failed auth and returns false, so
         // no work item starts.
         KeyChallengeGenerator.Challenge challenge = challengeGenerator.createChallenge();
         state = State.ISSUED_CHALLENGE;
         agent.sendAuthChallenge(this, reportKey, challenge);
         return true;
      } catch (Throwable t) {
         agent.logError(t, "Failed to create challenge to mutual auth");
         authFailed();
         return false;
      }
   }

   // respond to an auth challenge, finish the current work item
   void authChallengeResponse(KeyChallengeGenerator.Challenge challenge, int status, ExternalAgentChallengeResponseDto data) {
      // Success needs a 2xx status, a non-null response and a match with the expected response;
      // status 200 with a different response fails. A reply that arrives after the state moved on,
      // for example after a key change, is ignored, but the work item is still completed.
      if (state == State.ISSUED_CHALLENGE) {
         // we are still waiting for this
         if (status >= 200 && status <= 299 && data != null && data.response != null &&
               Util.areEqual(data.response, challenge.expectedResponse)) {
            authSucceeded();
         } else {
            authFailed();
         }
      }
      agent.completedWorkItem();
   }

   private void authUnconfigured() {
      agent.logInfo("authUnconfigured");
      // UNCONFIGURED is still publicly visible, so the status goes out with no error, and the
      // backoff is reset.
      state = State.UNCONFIGURED;
      authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
      setStatus(ExternalAgentDeviceStatus.UNCONFIGURED, null);

      // Each auth outcome ends by notifying the agent through checkDeviceAuthComplete.
      agent.checkDeviceAuthComplete();
   }

   private void authFailed() {
      // The current delay is used for this retry, and the next delay is computed from it; the
      // first failure waits 5000 ms.
      int retryTimeoutMs = authRetryTimeoutMs;
      agent.logInfo("authFailed - retry in %sms", retryTimeoutMs);
      state = State.UNAUTHENTICATED;

      // The error carries the key's description and fingerprint. On the paths here reportKey is
      // set, because startAuthStateMachine only reaches the challenge or a failure when a key
      // exists.
      ErrorDto newError = new ErrorDto(ErrorDto.Code.MUTUAL_AUTH_FAILED, "mutualAuthKeyFailed", reportKey.description,
            reportKey.fingerprint);
      setStatus(ExternalAgentDeviceStatus.ERROR, newError);

      authRetryTimeoutMs = DevAgentImpl.getNextTimeoutMs(retryTimeoutMs);

      // set a timer for the next authentication attempt
      cancelAuthRetryTimer();
      // The retry runs under the agent lock and acts only if the device is still UNAUTHENTICATED.
      // Success or a key change in the meantime makes it do nothing.
      authRetryTimer = agent.executor.schedule(new Runnable() {
                  @Override
                  public void run() {
                     synchronized (agent) {
                        if (state == State.UNAUTHENTICATED) {
                           authRetryTimer = null;
                           startAuthStateMachine();
                        }
                     }
                  }
               }, retryTimeoutMs, TimeUnit.MILLISECONDS);

      agent.checkDeviceAuthComplete();
   }

   private void cancelAuthRetryTimer() {
      if (authRetryTimer != null) {
         // cancel(false) lets a retry that is already running finish; its own state check then
         // decides whether it acts.
         authRetryTimer.cancel(false);
         authRetryTimer = null;
      }
   }

   private void authSucceeded() {
      agent.logInfo("authSucceeded");
      state = State.AUTHENTICATED;
      authRetryTimeoutMs = RETRY_AUTH_TIMEOUT_INITIAL_MS;
      // CONNECTED together with AUTHENTICATED makes visibility PRIVATE, so this update also adds
      // every private field held back so far.
      setStatus(ExternalAgentDeviceStatus.CONNECTED, null);

      agent.checkDeviceAuthComplete();
   }

   private void setStatus(ExternalAgentDeviceStatus newStatus, ErrorDto newError) {
      // Nothing is sent when both the status and the error are unchanged.
      if (!Util.areEqual(this.error, newError) || this.status != newStatus) {
         status = newStatus;
         error = newError;
         if (startStatusUpdate(false)) {
            pendingStatus.status = newStatus;
            pendingStatus.error = newError;
            endStatusUpdate();
         }
      }
   }

   void beginStatusUpdates() {
      // An update with no changes of its own; it pushes whatever fields the current visibility
      // allows, for example the public fields on first becoming visible.
      startStatusUpdate(false);
      endStatusUpdate();
   }

   /**
    * Begin updating our status in the pendingStatus member. Returns true if
    * new status updates may be added -- the caller must then perform the
    * update and then call endStatusUpdate(). If requiresAuth is set the update
    * is not shared before the device has been authenticated.
    */
   final boolean startStatusUpdate(boolean requiresAuth) {
      // determine whether we should be public or private
      StatusVisibility statusVisibility = computeStatusVisibility();
      // The local value shadows the field, which still holds the level already written; the two
      // are compared below.
      switch (statusVisibility) {
      case HIDDEN:
         return false;
      case PUBLIC:
         if (requiresAuth) {
            return false;
         }
         break;
      case PRIVATE:
         break;
      }

      // create new status dto if we don't have one in progress
      if (pendingStatus == null) {
         // If the agent refuses the DTO, false is returned before the nesting count is raised, so
         // no endStatusUpdate is owed.
         ExternalAgentDeviceDto dto = customStatusHandler.createDto();
         if (!agent.addPendingDeviceStatusDto(dto)) {
            return false;
         }
         dto.did = did;
         pendingStatus = dto;
      }
      // we are about to change it...
      if (statusUpdateCount++ == 0) {
         agent.startStatusBatch();
      }

      // add public members of status if we have started a batch now
      if (this.statusVisibility == StatusVisibility.HIDDEN && statusVisibility != StatusVisibility.HIDDEN) {
         // Going from HIDDEN to PUBLIC or PRIVATE copies every public field once, because earlier
         // setters could not send while hidden.
         pendingStatus.type = deviceType;
         pendingStatus.shortId = name;
         pendingStatus.location = location;
         pendingStatus.status = status;
         pendingStatus.error = error;
         pendingStatus.blePairings = setBlePairings;
         
         // Upgrade status is included only for devices that have a firmware id.
         if (firmwareId != null) {
            pendingStatus.upgradeStatus = new ExternalAgentUpgradeStatusDto();
            pendingStatus.upgradeStatus.state = upgradeState;
            pendingStatus.upgradeStatus.percent = upgradePercent;
            pendingStatus.upgradeStatus.runningImgId = firmwareId;
         }
         if (hardwareRevision != null && pendingStatus.hardware == null) {	// keep any hardware info already set
            ExternalAgentHardwareDto hardware = new ExternalAgentHardwareDto();
            hardware.hardwareRevision = hardwareRevision;
            pendingStatus.hardware = agent.gson.toJsonTree(hardware);
         }
         if (firmwareName != null) {
            ExternalAgentFirmwareDto firmware = new ExternalAgentFirmwareDto();
            firmware.svnUrlTail = firmwareName;
            pendingStatus.firmware = agent.gson.toJsonTree(firmware);
         }
      }

      // promote to a private update
      if (this.statusVisibility != StatusVisibility.PRIVATE && statusVisibility == StatusVisibility.PRIVATE) {
         // Promotion to PRIVATE, from either HIDDEN or PUBLIC, copies all private fields held back
         // so far; coming from HIDDEN, both blocks run.
         pendingStatus.configuration = configuration;
         if (!files.isEmpty()) {
            pendingStatus.discoveredFiles = new ArrayList<ExternalAgentFileDto>(files.size());
            for (DevAgentFile file : files.values()) {
               addNewFileToPendingStatus(file);
            }
         }
         pendingStatus.batteryStatus = batteryStatus;
         // The stored custom status is passed against a fresh createCustomStatus baseline rather
         // than against itself.
         customStatusHandler.copyStatusToDto(pendingStatus, customStatusHandler.createCustomStatus(), customStatus);
      }

      // Recorded only after the fields are copied, so a later call copies again only if visibility
      // rises.
      this.statusVisibility = statusVisibility;
      return true;
   }

   /**
    * End a set of changes to pendingStatus, ending the agent's status batch
    * when all nested updates have completed.
    */
   final void endStatusUpdate() {
      // Every true from startStatusUpdate must be paired with exactly one call here. Otherwise the
      // agent's batch never closes, or closes too early.
      if (--statusUpdateCount == 0) {
         agent.endStatusBatch();
      }
   }

   /**
    * Computes the visibility of this device's status. A null status means the
    * device is still negotiating its initial connection and stays hidden.
    * 
    * Devices which have not passed the challenge-response state machine are
    * "publicly visible" and only send their public status fields.
    * 
    * With a successful challenge-response, the device becomes "privately visible"
    * and can use all fields.
    */
   private StatusVisibility computeStatusVisibility() {
      // A null status means that no auth outcome has been set since startInitialAuth or
      // disconnect.
      if (status == null) {
         return StatusVisibility.HIDDEN;
      } else if (state == State.AUTHENTICATED) {
         return StatusVisibility.PRIVATE;
      } else {
         return StatusVisibility.PUBLIC;
      }
   }

   void processCommand(ExternalAgentCommandDto cmd, JsonObject cmdJson, final CommandCallback callback) {
      // Commands that are not authorized complete with false without running, for example
      // DELETE_FILE while UNCONFIGURED.
      if (!isCommandAuthorized(cmd)) {
         agent.logInfo("Command %s not authorized %s", cmd.type, state);
         callback.complete(false);
      } else {
         // A null command type makes the string switch throw NullPointerException, which the catch
         // turns into a failed completion like any other error.
         try {
            switch (cmd.type) {
            case "UPLOAD":
               // A missing offset means the upload starts from the beginning.
               uploadFile(cmd.file, cmd.element, (cmd.offset == null ? 0 : cmd.offset), cmd.url, callback);
               break;
            case "UPDATE_DEVICE_CONFIGURATION":
               updateDeviceConfiguration(cmd.deviceConfiguration, callback);
               break;
            case "DELETE_FILE":
               deleteFile(cmd.file, callback);
               break;
            case "GET_DEVICE_CONFIGURATION":
               getDeviceConfiguration(callback);
               break;
            case "DEVICE_IDLE":
               deviceIdle(callback);
               break;
            case "UPGRADE_FIRMWARE":
               upgradeFirmware(cmd.upgradeImageId, callback);
               break;
            case "FACTORY_RESET":
               factoryReset(callback);
               break;
            default: {
               // any other command goes to a registered additional command handler
               DevAgentAdditionalCommandHandler cmdHandler = agent.getCommandHandler(cmd.type);
               // An unknown type with no registered handler throws, and the catch below reports it
               // as a failure.
               if (cmdHandler == null) {
                  throw new Error("Command " + cmd.type + " not implemented");
               }
               applyCustomCommand(cmdJson, cmdHandler, callback);
            }
               break;
            }
         } catch (Throwable t) {
            agent.logError(t, "Error executing command " + cmd.type);
            callback.complete(false);
         }
      }
   }

   private boolean isCommandAuthorized(ExternalAgentCommandDto cmd) {
      // UNCONFIGURED accepts configuration updates and factory reset, and AUTHENTICATED accepts
      // everything. Every other state, including a challenge in progress and UNAUTHENTICATED,
      // accepts only factory reset.
      switch (state) {
      case UNCONFIGURED:
         return "UPDATE_DEVICE_CONFIGURATION".equals(cmd.type) || "FACTORY_RESET".equals(cmd.type);
      case AUTHENTICATED:
         return true;
      default:
         return "FACTORY_RESET".equals(cmd.type);
      }
   }

   private void applyCustomCommand(final JsonObject cmdJson, final DevAgentAdditionalCommandHandler cmdHandler, final CommandCallback callback) {
      // The handler receives the raw command JSON. Its completion is routed through
      // executeCallback, so taskComplete runs on the executor under the agent lock.
      new ListenerTask(callback) {
         @Override
         void performTask() {

            cmdHandler.handleCommand(DevAgentDeviceImpl.this, listener, cmdJson, new AdditionalCommandCompleteCallback() {
               @Override
               public void commandComplete(final boolean success) {
                  executeCallback(new Runnable() {
                     @Override
                     public void run() {

                        taskComplete(success);
                     }
                  });
               }
            });
         }
      }.schedule();
   }

   private void uploadFile(final String fileName, String elementName, final long offset, final String url, final CommandCallback callback) {
      // A null or unknown file name fails at once.
      DevAgentFile file = (fileName == null) ? null : files.get(fileName);
      if (file == null) {
         callback.complete(false);
         return;
      }

      // handle multi-element assets
      if (elementName != null && file.elements != null) {
         DevAgentFile element = null;
         for (DevAgentFile maybeElement : file.elements) {
            if (elementName.equals(maybeElement.name)) {
               element = maybeElement;
               break;
            }
         }
         if (element == null) {
            callback.complete(false);
            return;
         }
         file = element;
      }

      // abort any previous upload callback
      HttpRequest uploadRequest = this.uploadRequest;
      // Only one upload runs per device. The earlier request is aborted and its command is
      // completed as successful before the new upload starts.
      CommandCallback uploadCallback = this.uploadCallback;
      this.uploadRequest = null;
      this.uploadCallback = null;
      if (uploadRequest != null) {
         uploadRequest.abort();
      }
      if (uploadCallback != null) {
         uploadCallback.complete(true);
      }

      // perform the upload
      this.uploadCallback = callback;
      // The callback is stored before sending so that uploadComplete can find it.
      agent.sendUpload(this, file, offset, url);
   }

   void uploadComplete(int status, Throwable t) {
      if (status >= 200 && status <= 299) {
         agent.logInfo("Upload succeeded");
      } else {
         agent.logError(t, "Upload error: " + status);
      }

      // call the caller's callback for the command
      CommandCallback uploadCallback = this.uploadCallback;
      this.uploadRequest = null;
      this.uploadCallback = null;
      // The command is reported as failed on HTTP failure, and the error is logged.
      if (uploadCallback != null) {
         uploadCallback.complete(status >= 200 && status <= 299);
      }

      // the upload state is reset above, so the next upload finds no callback to complete
   }

   private void updateDeviceConfiguration(JsonElement deviceConfigurationTree, final CommandCallback callback) {
      // decode configuration
      if (deviceConfigurationTree == null) {
         agent.logError("UpdateDeviceConfiguration failed: configuration information missing");
         callback.complete(false);
         return;
      }
      // The same tree is decoded twice: once into the standard DTO, and once into the custom
      // config class when one is registered.
      DeviceConfigurationDto deviceConfig = agent.gson.fromJson(deviceConfigurationTree, DeviceConfigurationDto.class);
      DevAgentDeviceCustomConfig customConfig = extraConfigClass == null ? null
            : (DevAgentDeviceCustomConfig) agent.gson.fromJson(deviceConfigurationTree, extraConfigClass);

      final DevAgentDeviceConfig config = new DevAgentDeviceConfig();
      if (deviceConfig != null) {
         config.name = deviceConfig.shortId;
         if (deviceConfig.shareableKey != null) {
            config.shareableKeyPublicOpaque = agent.gson.toJson(deviceConfig.shareableKey);
         }
         if (deviceConfig.opaque != null) {
            config.configOpaque = agent.gson.toJson(deviceConfig.opaque);
         }
         if (deviceConfig.genericSettings != null && deviceConfig.genericSettings.blePairings != null) {
            config.blePairings = deviceConfig.genericSettings.blePairings;
         }
         // touchAssign is removed from the assignment object in place, so the assignment opaque
         // passed on excludes it. config.touchAssign becomes true if either the audible or the LED
         // option is enabled.
         if (deviceConfig.assignment instanceof JsonObject) {
            JsonElement touchAssignJson = ((JsonObject) deviceConfig.assignment).get(TOUCH_ASSIGN_FIELD_NAME);
            if (touchAssignJson != null) {
               ((JsonObject) deviceConfig.assignment).remove(TOUCH_ASSIGN_FIELD_NAME);
               TouchAssignEnable touchAssign = agent.gson.fromJson(touchAssignJson, TouchAssignEnable.class);
               if (touchAssign != null && ( touchAssign.isEnableAudible() || touchAssign.isEnableLED() )) {
                  config.touchAssign = true;
               }
            }
            config.assignmentOpaque = agent.gson.toJson(deviceConfig.assignment);
         }
      }
      config.customConfig = customConfig;

      // notify the listener
      new ListenerTask(callback) {
         @Override
         void performTask() {
            // The listener decides. Only an acceptance that arrives while this task is still
            // current updates stored state.
            listener.setFullConfig(DevAgentDeviceImpl.this, config, new DeviceFullConfigCallback() {
               @Override
               public void configSuccessful() {
                  executeCallback(() -> {
                     // taskComplete returns false if this task is no longer running, so a late
                     // acceptance changes nothing.
                     if (taskComplete(true)) {

                        // update the stored opaques (only if config actually accepted)
                        if (setConfig) {
                           // Fields the backend did not send keep their current values; a config
                           // with only a new name keeps the old opaques and key. This runs under
                           // the lock that executeCallback already holds, which Java monitors
                           // allow to be taken again.
                           setConfigInfo(config.name != null ? config.name : name,
                                         config.configOpaque != null ? config.configOpaque : setConfigOpaque,
                                               config.assignmentOpaque != null ? config.assignmentOpaque : setAssignmentOpaque,
                                                     config.shareableKeyPublicOpaque != null ? config.shareableKeyPublicOpaque : setPublicKeyOpaque,
                                                           setCustomStatus,
                                                           config.blePairings);
                        }
                     }
                  });
               }

               @Override
               public void configRejected() {
                  executeCallback(() -> taskComplete(false));
               }

            });
         }
      }.schedule();
   }

   private void deviceIdle(final CommandCallback callback) {
      new ListenerTask(callback) {
         @Override
         void performTask() {
            // makeCallback lets the listener answer from any thread; the completion then moves to
            // the executor under the lock.
            listener.deviceIdle(DevAgentDeviceImpl.this, makeCallback(new Runnable() {
               @Override
               public void run() {
                  taskComplete(true);
               }
            }));
         }
      }.schedule();
   }

   private void factoryReset(final CommandCallback callback) {
      new ListenerTask(callback) {
         @Override
         void performTask() {
            listener.factoryResetRequested(DevAgentDeviceImpl.this, new FactoryResetRequestedCallback() {
               @Override
               public void resetRefused() {
                  // These completions go through agent.execute without executeCallback;
                  // taskComplete takes the lock itself.
                  agent.execute(new Runnable() {
                     @Override
                     public void run() {
                        taskComplete(false);
                     }
                  });
               }

               @Override
               public void resetInitiated() {
                  agent.execute(new Runnable() {
                     @Override
                     public void run() {
                        taskComplete(true);
                     }
                  });
               }
            });
         }
      }.schedule();
   }

   private void deleteFile(final String fileName, final CommandCallback callback) {
      new ListenerTask(callback) {
         @Override
         void performTask() {
            DevAgentFile file;
            // Looked up under the lock. An unknown name counts as already deleted and completes
            // with true without calling the listener.
            synchronized (agent) {
               file = files.get(fileName);
               if (file == null) {
                  taskComplete(true);
                  return;
               }
            }
            // The listener is called outside the lock.
            listener.deleteFile(DevAgentDeviceImpl.this, file, makeCallback(new Runnable() {
               @Override
               public void run() {
                  // The file leaves the map only when the task is still current and a private
                  // update can be sent; otherwise it stays in files.
                  if (taskComplete(true) && startStatusUpdate(true)) {
                     DevAgentFile file = files.remove(fileName);
                     if (file != null) {
                        addDeletedFileToPendingStatus(file);
                     }
                     endStatusUpdate();
                  }
               }
            }));
         }
      }.schedule();
   }

   private void getDeviceConfiguration(final CommandCallback callback) {

      new ListenerTask(callback) {

         @Override
         void performTask() {
            listener.readCustomConfig(DevAgentDeviceImpl.this, new ReadCustomConfigCallback() {

               @Override
               public void gotConfig(final DevAgentDeviceCustomConfig customConfig) {
                  agent.execute(new Runnable() {
                     @Override
                     public void run() {
                        // The response config is built under the lock and stored on the command's
                        // response before the task completes.
                        synchronized (agent) {
                           callback.getResponse().deviceConfiguration = createDeviceConfiguration(customConfig);
                           taskComplete(true);
                        }
                     }
                  });
               }
            });
         }
      }.schedule();
   }
   
   private void upgradeFirmware(final String upgradeImageId, final CommandCallback callback) {
      new ListenerTask(callback) {
         @Override
         void performTask() {
            listener.upgradeRequested(DevAgentDeviceImpl.this, upgradeImageId, new UpgradeRequestedCallback() {
               @Override
               public void upgradeFailed() {
                  // The task completes through these two callbacks only: failure as false, and
                  // completion without an image change as true.
                  agent.execute(new Runnable() {
                     @Override
                     public void run() {
                        synchronized (agent) {
                           taskComplete(false);
                        }
                     }
                  });
               }
               @Override
               public void upgradeCompletedWithoutImageChange() {
                  agent.execute(new Runnable() {
                     @Override
                     public void run() {
                        synchronized (agent) {
                           taskComplete(true);
                        }
                     }
                  });
               }
            });
         }
      }.schedule();
   }
   
   /**
    * Builds the full config from the stored name, opaques and reported key, with the listener's
    * custom config merged on top. Callers hold the agent lock so that the stored values are read
    * together.
    */
   final JsonElement createDeviceConfiguration(DevAgentDeviceCustomConfig customConfig) {
      DeviceConfigurationDto dto = new DeviceConfigurationDto();
      dto.shortId = name;
      dto.opaque = Util.safeConvertOpaqueToTree(agent, setConfigOpaque);
      dto.assignment = Util.safeConvertOpaqueToTree(agent, setAssignmentOpaque);
      dto.shareableKey = reportKey;
      JsonElement newConfig = agent.gson.toJsonTree(dto);
      Util.merge(newConfig, Util.safeConvertOpaqueToTree(agent, customConfig));
      return newConfig;
   }

   /**
    * A queued unit of listener work tied to one command callback. Subclasses start the listener
    * call in performTask and finish with taskComplete.
    */
   abstract class ListenerTask implements Runnable {

      private CommandCallback callback;

      ListenerTask(CommandCallback callback) {
         this.callback = callback;
      }

      abstract void performTask();

      @Override
      public void run() {
         try {
            // If performTask throws, the command fails and the queue moves on to the next task.
            performTask();
         } catch (Throwable t) {
            agent.logError(t, "Error calling listener callback");
            taskComplete(false);
         }
      }

      /**
       * Always completes the callback, but only the running task frees the slot and starts the
       * next one. The return value tells callers whether follow-up state changes still apply.
       */
      boolean taskComplete(boolean status) {
         synchronized (agent) {
            callback.complete(status);
            if (runningListenerTask == this) {
               runningListenerTask = null;
               runNextListenerTask();
               return true;
            } else {
               return false;
            }
         }
      }

      void schedule() {
         // Callers hold the agent lock. A task is dispatched at once only when none is running.
         listenerTasks.add(this);
         if (runningListenerTask == null) {
            runNextListenerTask();
         }
      }
   }

   private void runNextListenerTask() {
      if (runningListenerTask == null) {
         // poll returns null on an empty queue, which leaves nothing running.
         runningListenerTask = listenerTasks.poll();
         if (runningListenerTask != null) {
            agent.execute(runningListenerTask);
         }
      }
   }
   
   /**
    * Wraps a runnable so that whoever runs the result triggers executeCallback instead of running
    * the runnable directly.
    */
   final Runnable makeCallback(final Runnable runnable) {
      return new Runnable() {

         @Override
         public void run() {
            executeCallback(runnable);
         }
      };
   }

   /**
    * Runs the work on the agent executor, under the lock and inside one status batch, so all
    * status changes it makes go out together. Exceptions are logged, and the batch still closes.
    */
   final void executeCallback(final Runnable runnable) {
      agent.execute(new Runnable() {

         @Override
         public void run() {
            synchronized (agent) {
               agent.startStatusBatch();
               try {
                  runnable.run();
               } catch (Throwable t) {
                  agent.logError(t, "Error handling device listener callback");
               } finally {
                  agent.endStatusBatch();
               }
            }
         }
      });
   }

   /**
    * Fallback handler that creates plain DTOs, has a null custom status and never reports a field
    * change, so setCustomStatus sends nothing.
    */
   private static class DefaultCustomStatusHandler implements DevAgentCustomStatusHandler {

      @Override
      public ExternalAgentDeviceDto createDto() {
         return new ExternalAgentDeviceDto();
      }

      @Override
      public Object createCustomStatus() {
         return null;
      }

      @Override
      public boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus) {
         // Existing and new will be the same class, as the handler created the existing.
         return false;
      }

      @Override
      public void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus) {
         // Existing and new will be the same class, as the handler created the existing.
      }
   }
}
