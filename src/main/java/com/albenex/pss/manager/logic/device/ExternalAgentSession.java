/*
 * Tracks one external agent's connection state on the manager side: the registration and its
 * capabilities, the current feed subscription, queued and in-flight commands, attached devices,
 * pending key specs, push uploads and push notifications. A command moves from sendCommand into
 * newCommands. getNewCommands moves it to runningCommands when the current subscription polls, and
 * commandComplete removes it and finishes it on its own executor. Replacing or losing the
 * subscription (setSubscription, removeSubscription and handleFeedLoss) re-queues or abandons
 * commands, tears down push uploads and bumps sessionEstablishmentCount. Command, subscription and
 * notification state is guarded by deviceManager's session mutex, key specs and push uploads lock
 * their own maps, and device ids and attachments take no lock in this class.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.device.ExternalAgentCommand.Result;
import com.albenex.pss.manager.logic.device.PushUploadFile.PushUploadSetupException;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.webserver.api.ExternalAgentResource.ExternalAgentPushNotificationSubscription;
import com.albenex.pss.manager.webserver.api.ExternalAgentResource.ExternalAgentSubscription;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto.CommandType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentNotificationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response.Status;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalAgentSession {
    private static final Log LOG = Log.makeLog();
    /**
     * Static, so command ids come from one counter shared by every session; incrementAndGet starts
     * at 1, which lets sendCommand treat an id of 0 as not yet numbered.
     */
    private static final AtomicInteger nextCommandId = new AtomicInteger();
    private final ExternalAgentDeviceManager deviceManager;
    private String agentId;
    private ExternalAgentAdto registeredAgent;
    private DockControllerController agentLocation;
    /**
     * Null until a status number is set, and reset to null whenever the subscription changes, the
     * feed is lost or the session is torn down.
     */
    private Integer lastStatusSequenceNumber;
    /**
     * Commands accepted by sendCommand but not yet fetched by the subscription; guarded by the
     * session mutex.
     */
    private List<ExternalAgentCommand> newCommands = new ArrayList<ExternalAgentCommand>();
    /**
     * Commands already handed to the agent, keyed by their adto id so commandComplete can match a
     * response to them.
     */
    private HashMap<Integer, ExternalAgentCommand> runningCommands = new HashMap<Integer, ExternalAgentCommand>();
    private HashSet<String> deviceIds = new HashSet<String>();
    private HashMap<String, ExternalAgentAttachment> attachments = new HashMap<String, ExternalAgentAttachment>();
    /**
     * Raised only when the device id set really changes, and consumed by clearDeviceIdsDirty.
     */
    private boolean deviceIdsDirty;
    private ExternalAgentSubscription currentSubscription;
    private ExternalAgentRfidSwipeEvent currentRfidScan;
    private List<ExternalAgentNotificationAdto> notifications = new ArrayList<ExternalAgentNotificationAdto>();
    /**
     * Bitmask of notification categories the push subscription accepts; 0 while there is no push
     * subscription.
     */
    private int acceptedPushNotificationCategories = 0;
    private ExternalAgentPushNotificationSubscription pushNotificationSubscription;
    private boolean haveInitialStatus;
    /**
     * Incremented on every subscription change and every feed loss, so a caller comparing two
     * readings can tell that the session was re-established in between.
     */
    private int sessionEstablishmentCount;
    /**
     * Keyed by pendingKeySpecsKey and locked on the map itself rather than the session mutex.
     */
    private final HashMap<String, GenerateKeySpecAdto> pendingKeySpecs = new HashMap<>();
    /**
     * Keyed by file id and locked on the map itself rather than the session mutex.
     */
    private final HashMap<String, PushUploadFile> pendingPushUploads = new HashMap<>();
    /**
     * Delay before a lost feed is treated as gone; 0 or less makes removeSubscription handle the
     * loss at once.
     */
    private final int feedLossGracePeriodSeconds;

    public ExternalAgentSession(ExternalAgentDeviceManager deviceManager, int feedLossGracePeriodSeconds,
            String agentId) {
        this.deviceManager = deviceManager;
        this.agentId = agentId;
        this.feedLossGracePeriodSeconds = feedLossGracePeriodSeconds;
    }

    public String getAgentId() {
        return agentId;
    }

    public void register(ExternalAgentAdto registeredAgent) {
        this.registeredAgent = registeredAgent;
    }

    public void setAgentLocation(DockControllerController agentLocation) {
        this.agentLocation = agentLocation;
    }

    public DockControllerController getAgentLocation() {
        return agentLocation;
    }

    public void setHaveInitialStatus() {
        haveInitialStatus = true;
    }

    public boolean haveInitialStatus() {
        return haveInitialStatus;
    }

    public int getSessionEstablishmentCount() {
        return sessionEstablishmentCount;
    }

    /**
     * Rejects a null command, a null adto or a null type, logging each case, before the capability
     * check.
     */
    private boolean isCommandSupported(ExternalAgentCommand command) {
        if (command == null) {
            LOG.error("Cannot send null command");
            return false;
        }
        ExternalAgentCommandAdto adto = command.getCommandAdto();
        if (adto == null) {
            LOG.error("Cannot send null command adto");
            return false;
        }
        CommandType type = adto.type;
        if (type == null) {
            LOG.error("Cannot send command with null type");
            return false;
        }
        return isCommandSupported(type);
    }

    /**
     * A command passes only if its type maps to a capability and the registered agent listed that
     * capability; an unregistered agent or one with no capability array is refused.
     */
    private boolean isCommandSupported(CommandType type) {
        ExternalAgentCapability cap = getRequiredCapability(type);
        if (cap == null) {
            LOG.error("Cannot send %s command as required agent capability unknown", type);
            return false;
        }
        if (registeredAgent == null) {
            LOG.error("Cannot send command %s to unregistered agent", type);
            return false;
        }
        ExternalAgentCapability[] caps = registeredAgent.agentCapabilities;
        if (caps == null) {
            LOG.error("Cannot send command %s to agent that registered no capabilities", type);
            return false;
        }
        if (!ArrayUtil.containsRef(caps, cap)) {
            LOG.error("Cannot send %s command to agent without capability %s (has [%s])", type, cap,
                    StringUtil.cList(caps));
            return false;
        }
        return true;
    }

    /**
     * Several types share one capability, e.g. ASSIGN and UNASSIGN both need assign; any type not
     * listed returns null, which makes isCommandSupported refuse it.
     */
    static ExternalAgentCapability getRequiredCapability(CommandType type) {
        switch (type) {
        case GET_DEVICE_CONFIGURATION:
        case UPDATE_DEVICE_CONFIGURATION:
            return ExternalAgentCapability.device_configuration;
        case UPLOAD:
            return ExternalAgentCapability.upload_file;
        case DELETE_FILE:
            return ExternalAgentCapability.delete_file;
        case DEVICE_IDLE:
            return ExternalAgentCapability.upload_idle;
        case SAVE_OBJECT:
            return ExternalAgentCapability.save_object;
        case ASSIGN:
        case UNASSIGN:
            return ExternalAgentCapability.assign;
        case UPDATE_RFID_STATE:
            return ExternalAgentCapability.rfid;
        case UPGRADE_FIRMWARE:
            return ExternalAgentCapability.firmware_upgrade;
        case RESTART:
            return ExternalAgentCapability.restart;
        case UPLOAD_LOGS:
            return ExternalAgentCapability.upload_logs;
        case FACTORY_RESET:
            return ExternalAgentCapability.factory_reset;
        case SET_DC_CONFIG:
            return ExternalAgentCapability.configure_dc;
        case SET_DC_SETTINGS:
            return ExternalAgentCapability.dc_settings;
        case SET_DC_BAS_CONFIG:
        case DC_DISABLE_BAS:
            return ExternalAgentCapability.bas_dc;
        case RATE_LIMIT:
            return ExternalAgentCapability.rate_limit;
        case WS_STREAM_CONNECT:
            return ExternalAgentCapability.ws_stream;
        case REC_CTL_START:
        case REC_CTL_STOP:
            return ExternalAgentCapability.rec_ctl;
        case SET_RFID_CONFIG:
            return ExternalAgentCapability.set_rfid_config;
        case GET_FILE_SIGNATURE:
        case GET_CERTIFICATES:
            return ExternalAgentCapability.file_signing;
        case GENERATE_CERTIFICATE:
            return ExternalAgentCapability.generate_certificate;
        case FILE_UPLOAD_COMPLETE:
            return ExternalAgentCapability.upload_file_push;
        case SET_FIPS_MODE:
            return ExternalAgentCapability.fips;
        case GET_STATE_CAPTURE:
            return ExternalAgentCapability.get_state_capture;
        case WEB_RTC_INITIATE:
        case WEB_RTC_SDP_ANSWER:
        case WEB_RTC_STOP:
            return ExternalAgentCapability.web_rtc;
        case GET_RATF_INTERVALS:
        case RATF_CREATE:
            return ExternalAgentCapability.ratf;
        case VMA_ENROLL:
        case VMA_SET_SECURITY_MODE:
        case CONNECTION_INFO_UPDATED:
            return ExternalAgentCapability.vma_enroll;
        case TEST_CONNECTION:
            return ExternalAgentCapability.test_connection;
        default:
            return null;
        }
    }

    /**
     * registeredAgent is read once into a local so a concurrent register call cannot swap it
     * between the null checks and the lookup.
     */
    public boolean isCapabilityRegistered(ExternalAgentCapability cap) {
        ExternalAgentAdto agent = registeredAgent;
        return agent != null && agent.agentCapabilities != null && ArrayUtil.containsRef(agent.agentCapabilities, cap);
    }

    public ExternalAgentCapability[] getCapabilities() {
        ExternalAgentAdto agent = registeredAgent;
        return agent == null ? null : agent.agentCapabilities;
    }

    public ExternalAgentAdto getRegisteredAgent() {
        return registeredAgent;
    }

    public InetAddress getRegistrationRemoteIpAddr() {
        return registeredAgent == null ? null : registeredAgent.remoteIpAddr;
    }

    public String getRegistrationRemoteClientName() {
        return registeredAgent == null ? null : registeredAgent.remoteClientName;
    }

    public Integer getLastStatusSequenceNumber() {
        return lastStatusSequenceNumber;
    }

    public void setLastStatusSequenceNumber(int lastStatusSequenceNumber) {
        this.lastStatusSequenceNumber = lastStatusSequenceNumber;
    }

    /**
     * Returns true only when the id was new, so adding an id that is already present leaves the
     * dirty flag untouched.
     */
    public boolean addDevice(String did) {
        boolean result = deviceIds.add(did);
        if (result) {
            deviceIdsDirty = true;
        }
        return result;
    }

    public void removeDevice(String did) {
        if (deviceIds.remove(did)) {
            deviceIdsDirty = true;
        }
    }

    /**
     * removeAll reports true if at least one id was removed, so only a real change marks the set
     * dirty.
     */
    public void removeDevices(Collection<String> dids) {
        if (deviceIds.removeAll(dids)) {
            deviceIdsDirty = true;
        }
    }

    public ExternalAgentAttachment getAttachment(String did) {
        return attachments.get(did);
    }

    public void addAttachment(String did, ExternalAgentAttachment attachment) {
        attachments.put(did, attachment);
    }

    public void removeAttachment(String did) {
        attachments.remove(did);
    }

    /**
     * Read-and-reset, so each batch of changes is reported once to whichever caller consumes it.
     */
    public boolean clearDeviceIdsDirty() {
        boolean result = deviceIdsDirty;
        deviceIdsDirty = false;
        return result;
    }

    /**
     * Returns the live set, not a copy; handleFeedLoss copies it before passing it on.
     */
    public Collection<String> getDeviceIds() {
        return deviceIds;
    }

    /**
     * Only a different subscription object has any effect; passing the current one again does
     * nothing. Queued and running commands are gathered together: those that retry on reconnect
     * get a fresh id and go back into newCommands for the new feed, and the rest are abandoned.
     * The old subscription is torn down, commands are failed and deviceManager is told of the
     * subscription only after the mutex is released.
     */
    public void setSubscription(ExternalAgentSubscription externalAgentSubscription) {
        ArrayList<ExternalAgentCommand> failedCommands = new ArrayList<ExternalAgentCommand>();
        boolean fire = false;
        ExternalAgentSubscription oldSubscription = null;
        synchronized (deviceManager.getSessionMutex()) {
            if (currentSubscription != externalAgentSubscription) {
                haveInitialStatus = false;
                sessionEstablishmentCount++;
                ArrayList<ExternalAgentCommand> existingCommands = new ArrayList<ExternalAgentCommand>(
                        runningCommands.values());
                runningCommands.clear();
                existingCommands.addAll(newCommands);
                newCommands.clear();
                // Uploads declared over the old feed are torn down while the mutex is still held,
                // before commands are re-queued.
                tearDownPendingPushUploads("new subscription");
                for (ExternalAgentCommand cmd : existingCommands) {
                    if (cmd.retryOnReconnect()) {
                        // Example: a retryable command that was running as id 7 is re-queued under
                        // the counter's next value, say 42, so an answer to id 7 no longer matches
                        // it.
                        cmd.getCommandAdto().id = nextCommandId.incrementAndGet();
                        newCommands.add(cmd);
                    } else {
                        failedCommands.add(cmd);
                    }
                }
                oldSubscription = currentSubscription;
                currentSubscription = externalAgentSubscription;
                // The new feed starts with no status sequence number.
                lastStatusSequenceNumber = null;
                fire = true;
            }
        }
        // oldSubscription is set only when a different subscription replaced a non-null one.
        if (oldSubscription != null) {
            oldSubscription.tearDown();
        }
        failCommands(failedCommands);
        if (fire) {
            deviceManager.subscribed(agentId);
        }
    }

    /**
     * Each pending upload is torn down with the reason, but the map itself is not emptied here;
     * entries stay until removePushUpload drops them or createPushUpload replaces them.
     */
    private void tearDownPendingPushUploads(String reason) {
        synchronized (pendingPushUploads) {
            pendingPushUploads.values().forEach(u -> u.tearDown(reason, null));
        }
    }

    /**
     * Each command is finished as ABANDONED on its own executor rather than on the caller's
     * thread, so calling this under the session mutex only schedules work.
     */
    private void failCommands(Collection<ExternalAgentCommand> failedCommands) {
        for (ExternalAgentCommand cmd : failedCommands) {
            cmd.getExecutor().execute("cmd-abandoned", new Runnable() {
                @Override
                public void run() {
                    cmd.finished(Result.ABANDONED);
                }
            });
        }
    }

    /**
     * Removal of any subscription other than the current one is ignored. With a grace period the
     * loss is re-checked under the mutex after it elapses, and it is skipped if a new subscription
     * was installed meanwhile. Example: with 30 seconds, a reconnect after 20 seconds means
     * handleFeedLoss never runs for the old feed.
     */
    public void removeSubscription(ExternalAgentSubscription externalAgentSubscription) {
        synchronized (deviceManager.getSessionMutex()) {
            if (externalAgentSubscription == currentSubscription) {
                if (feedLossGracePeriodSeconds > 0) {
                    LOG.info("Agent feed lost. Re-establishment required within %s seconds",
                            feedLossGracePeriodSeconds);
                    deviceManager.getExecutor().schedule("agent-feed-grace-period", () -> {
                        synchronized (deviceManager.getSessionMutex()) {
                            if (currentSubscription == externalAgentSubscription) {
                                handleFeedLoss();
                            }
                        }
                    }, feedLossGracePeriodSeconds, TimeUnit.SECONDS);
                } else {
                    handleFeedLoss();
                }
            }
        }
    }

    /**
     * Both callers hold the session mutex. It abandons every queued and running command, tears
     * down push uploads, drops pending key specs and notifications and tells deviceManager the
     * session disconnected.
     */
    private void handleFeedLoss() {
        sessionEstablishmentCount++;
        currentSubscription = null;
        haveInitialStatus = false;
        // The collections are passed to failCommands before they are cleared; clearing first would
        // leave nothing to abandon. failCommands only schedules work per command, so the clear
        // afterwards does not affect it.
        failCommands(newCommands);
        failCommands(runningCommands.values());
        newCommands.clear();
        runningCommands.clear();
        tearDownPendingPushUploads("subscription expired");
        lastStatusSequenceNumber = null;
        deviceManager.sessionDisconnected(this);
        pendingKeySpecs.clear();
        notifications.clear();
        // Device statuses are cleared later on deviceManager's executor, and only if there is
        // still no subscription and devices remain, so a quick reconnect keeps them.
        deviceManager.execute("clear-disconnected-devices", new Runnable() {
            @Override
            public void run() {
                if (currentSubscription == null && !deviceIds.isEmpty()) {
                    // A copy of the device ids is passed so later changes to the live set do not
                    // alter this call's list.
                    deviceManager.removeDeviceStatuses(ExternalAgentSession.this,
                            new ArrayList<String>(getDeviceIds()), System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Shared by all sessions through the static counter, so ids stay distinct across agents.
     */
    public static int getNextCommandId() {
        return nextCommandId.incrementAndGet();
    }

    /**
     * A command is queued only while a subscription exists and the agent supports it; otherwise it
     * is finished as ABANDONED on its executor. A nonzero id set by the caller is kept, and only
     * an id of 0 is replaced.
     */
    public void sendCommand(ExternalAgentCommand command) {
        ExternalAgentSubscription notifySubscription = null;
        synchronized (deviceManager.getSessionMutex()) {
            if (currentSubscription != null && isCommandSupported(command)) {
                if (command.getCommandAdto().id == 0) {
                    command.getCommandAdto().id = getNextCommandId();
                }
                newCommands.add(command);
                notifySubscription = currentSubscription;
            } else {
                command.getExecutor().execute("cmd-abandoned", new Runnable() {
                    @Override
                    public void run() {
                        command.finished(Result.ABANDONED);
                    }
                });
            }
        }
        // notified outside the session mutex
        if (notifySubscription != null) {
            // The subscription captured under the mutex is notified, even if the feed changed in
            // between.
            notifySubscription.commandsAdded();
        }
    }

    /**
     * With allowDebugDelay true and a positive configCommandAckDelayMs, a response to a running
     * UPDATE_DEVICE_CONFIGURATION command is replayed after that delay with allowDebugDelay false,
     * so it is delayed only once; the command stays in runningCommands meanwhile. Otherwise the
     * command is removed and finished as SUCCESS or FAILED from response.success. A response whose
     * id is unknown, or a duplicate arriving after completion, finds nothing and is ignored.
     */
    public void commandComplete(ExternalAgentCommandResponseAdto response, boolean allowDebugDelay) {
        synchronized (deviceManager.getSessionMutex()) {
            if (allowDebugDelay && deviceManager.configCommandAckDelayMs > 0) {
                ExternalAgentCommand cmd = runningCommands.get(response.id);
                if (cmd != null && cmd.getCommandAdto().type == CommandType.UPDATE_DEVICE_CONFIGURATION) {
                    cmd.getExecutor().schedule("debug-delay-cmd", () -> {
                        LOG.info("Processing delayed configure command ack %s %s", agentId, response.id);
                        commandComplete(response, false);
                    }, deviceManager.configCommandAckDelayMs, TimeUnit.MILLISECONDS);
                    return;
                }
            }
            final ExternalAgentCommand cmd = runningCommands.remove(response.id);
            if (cmd != null) {
                cmd.getExecutor().execute("cmd-abandoned", new Runnable() {
                    @Override
                    public void run() {
                        cmd.finished(response.success ? Result.SUCCESS : Result.FAILED, response);
                    }
                });
            }
        }
    }

    /**
     * Returns null, not an empty list, when the caller is not the current subscription or nothing
     * is queued. Each returned command is moved into runningCommands under its id so
     * commandComplete can find it.
     */
    public ArrayList<ExternalAgentCommandAdto> getNewCommands(ExternalAgentSubscription subscription) {
        synchronized (deviceManager.getSessionMutex()) {
            if (subscription != currentSubscription) {
                return null;
            }
            if (newCommands.size() == 0) {
                return null;
            }
            ArrayList<ExternalAgentCommandAdto> agentCommands = new ArrayList<ExternalAgentCommandAdto>();
            for (ExternalAgentCommand cmd : newCommands) {
                agentCommands.add(cmd.getCommandAdto());
                runningCommands.put(cmd.getCommandAdto().id, cmd);
            }
            newCommands.clear();
            return agentCommands;
        }
    }

    /**
     * Cancels any pending RFID scan and tears down both subscriptions, but leaves the command
     * queues and the subscription fields as they are.
     */
    public void tearDown() {
        ExternalAgentRfidSwipeEvent oldRfidScan = currentRfidScan;
        if (oldRfidScan != null) {
            oldRfidScan.cancel();
        }
        if (currentSubscription != null) {
            currentSubscription.tearDown();
        }
        if (pushNotificationSubscription != null) {
            pushNotificationSubscription.tearDown();
        }
        lastStatusSequenceNumber = null;
    }

    /**
     * Only one RFID scan is live per session: the previous scan is cancelled before the new one
     * replaces it in currentRfidScan. The child span is closed when the try block exits.
     */
    public void touchAssignScan(String input, TraceSpan span) {
        try (TraceSpan childSpan = span.newChildSpan("ExternalAgentSession.touchAssignScan")) {
            ExternalAgentRfidSwipeEvent oldRfidScan = currentRfidScan;
            if (oldRfidScan != null) {
                oldRfidScan.cancel();
            }
            ExternalAgentRfidSwipeEvent rfidScan = new ExternalAgentRfidSwipeEvent(this, agentLocation,
                    deviceManager.getExecutor());
            currentRfidScan = rfidScan;
            deviceManager.touchAssignScan(input, rfidScan, getAuditClientName(), agentLocation, span);
        }
    }

    /**
     * Prefers the dock controller configuration's short id and falls back to agentId when there is
     * no agent, no configuration or no short id.
     */
    private String getAuditClientName() {
        ExternalAgentAdto agent = registeredAgent;
        if (agent != null && agent.dockControllerConfiguration != null) {
            String name = agent.dockControllerConfiguration.getShortId();
            if (name != null) {
                return name;
            }
        }
        return agentId;
    }

    /**
     * Reads newCommands without taking the session mutex.
     */
    public boolean hasPendingCommands() {
        return newCommands.isEmpty() ? false : true;
    }

    public boolean isSubscribed() {
        return currentSubscription != null;
    }

    public void extendForRenumeration() {
        ExternalAgentSubscription subscription = currentSubscription;
        if (subscription != null) {
            subscription.extendForRenumeration();
        }
    }

    /**
     * The spec is removed as it is read, so it can be matched only once; a second request for the
     * same did and purpose gets null. A request missing did or purpose is rejected with 400 Bad
     * Request.
     */
    public GenerateKeySpecAdto getExpectedKeySpec(ExternalAgentDeviceCsrAdto request) {
        synchronized (pendingKeySpecs) {
            if (request.did == null || request.purpose == null) {
                throw new WebApplicationException("Cannot verify key spec, missing token in request",
                        Status.BAD_REQUEST);
            }
            return pendingKeySpecs.remove(pendingKeySpecsKey(request.did, request.purpose));
        }
    }

    public void setExpectedKeySpec(String did, GenerateCertificatePurpose purpose,
            GenerateKeySpecAdto expectedKeySpec) {
        synchronized (pendingKeySpecs) {
            pendingKeySpecs.put(pendingKeySpecsKey(did, purpose), expectedKeySpec);
        }
    }

    /**
     * Plain concatenation: did "cam1" with purpose P gives "cam1/" followed by P's string form.
     */
    public String pendingKeySpecsKey(String did, GenerateCertificatePurpose purpose) {
        return did + "/" + purpose;
    }

    public boolean isCompanionApp() {
        return registeredAgent != null && registeredAgent.agentType == ExternalAgentType.vbcompanion;
    }

    public PushUploadFile getPushUpload(String pushId) {
        synchronized (pendingPushUploads) {
            return pendingPushUploads.get(pushId);
        }
    }

    public void removePushUpload(String eventId) {
        synchronized (pendingPushUploads) {
            pendingPushUploads.remove(eventId);
        }
    }

    /**
     * Declaring a file id again tears down the earlier upload first. If createNewUpload throws,
     * the torn-down upload is still left in the map under that id.
     */
    public PushUploadFile createPushUpload(String did, String fileId, ExternalAgentFileAdto file,
            ExternalAgentFilePushMetadataAdto metadata) throws PushUploadSetupException {
        synchronized (pendingPushUploads) {
            PushUploadFile pushUploadFile = pendingPushUploads.get(fileId);
            if (pushUploadFile != null) {
                pushUploadFile.tearDown("new push upload declared", null);
            }
            pushUploadFile = deviceManager.getPushUploadManager().createNewUpload(did, file, metadata);
            pendingPushUploads.put(fileId, pushUploadFile);
            return pushUploadFile;
        }
    }

    /**
     * Registering the current subscription again only signals it that notifications are waiting. A
     * different one replaces it, drops queued notifications and adopts its categories; the
     * previous one is not torn down here.
     */
    public void setPushNotificationSubscription(ExternalAgentPushNotificationSubscription pushNotificationSubscription) {
        synchronized (deviceManager.getSessionMutex()) {
            if (pushNotificationSubscription == this.pushNotificationSubscription) {
                pushNotificationSubscription.notificationsAdded();
            } else {
                notifications.clear();
                acceptedPushNotificationCategories = pushNotificationSubscription.getCategories();
                this.pushNotificationSubscription = pushNotificationSubscription;
            }
        }
    }

    /**
     * Only the current push subscription is removed; a stale one leaves the state untouched.
     */
    public void removePushNotificationSubscription(ExternalAgentPushNotificationSubscription pushNotificationSubscription) {
        synchronized (deviceManager.getSessionMutex()) {
            if (this.pushNotificationSubscription == pushNotificationSubscription) {
                this.pushNotificationSubscription = null;
                notifications.clear();
                acceptedPushNotificationCategories = 0;
            }
        }
    }

    /**
     * Returns an immutable empty list when the caller is stale or nothing is queued; otherwise it
     * drains the queue into a copy, so each notification is delivered once.
     */
    public List<ExternalAgentNotificationAdto> getPushNotifications(
            ExternalAgentPushNotificationSubscription subscription) {
        synchronized (deviceManager.getSessionMutex()) {
            if (subscription != pushNotificationSubscription) {
                return List.of();
            }
            if (notifications.isEmpty()) {
                return List.of();
            }
            List<ExternalAgentNotificationAdto> pushNotifications = new ArrayList<ExternalAgentNotificationAdto>(
                    this.notifications);
            this.notifications.clear();
            return pushNotifications;
        }
    }

    /**
     * PUSHED means queued for the push subscription, OFFLINE that there is no push subscription,
     * and SUPPRESSED that its category is not accepted.
     */
    public enum PushNotificationResult {
        PUSHED, OFFLINE, SUPPRESSED
    }

    /**
     * Categories are matched bitwise: with accepted 0b0101, category 0b0100 gives a nonzero AND
     * and is PUSHED, while category 0b0010 gives 0 and is SUPPRESSED.
     */
    public PushNotificationResult addPushNotification(ExternalAgentNotificationAdto notification) {
        PushNotificationResult result = PushNotificationResult.OFFLINE;
        synchronized (deviceManager.getSessionMutex()) {
            if (pushNotificationSubscription != null) {
                if ((acceptedPushNotificationCategories & notification.category) != 0) {
                    result = PushNotificationResult.PUSHED;
                    notifications.add(notification);
                    pushNotificationSubscription.notificationsAdded();
                } else {
                    result = PushNotificationResult.SUPPRESSED;
                    LOG.warn("Suppressed notification with category %s for agent %s", notification.category, agentId);
                }
            }
        }
        return result;
    }

}
