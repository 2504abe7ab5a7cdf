/*
 * Keeps one DeviceController per device id and links it to the external-agent controller of
 * whichever agent session last reported the device as present. Sessions are created on demand per
 * agent id and receive the stored registration for that id. Status updates move device ownership
 * between sessions, and disconnect notifications run on the shared executor to detach devices and
 * log undock events. RFID scans are resolved to a user and checked against the operator-to-device
 * map that the assign and unassign callbacks maintain, then handed to the touch-assign controller
 * to pick a device.
 */
package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.javaagent.AgentLogic;
import com.albenex.pss.javaagent.BasConfiguration;
import com.albenex.pss.javaagent.BasEventType;
import com.albenex.pss.javaagent.EventAdto;
import com.albenex.pss.javaagent.other.DeviceController;
import com.albenex.pss.javaagent.util.DateUtil;
import com.albenex.pss.manager.logic.device.TouchAssignController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExternalAgentDeviceManager implements DevicesListener, ExternalAgentDeviceController.Listener, AssignmentListener {

    private final static Log LOG = Log.makeLog();

    private final AgentLogic logic;
    private final ScheduledExecutorService executor;
    /**
     * Live sessions keyed by agent id; getAgentSession and register read and write it while
     * holding sessionMutex.
     */
    private final Map<String, ExternalAgentSession> sessions = new HashMap<>();
    /**
     * Latest registration per agent id, kept even when no session exists so that a session created
     * later is registered with it straight away.
     */
    private final Map<String, ExternalAgentAdto> registrations = new HashMap<>();
    /**
     * External-agent controllers keyed by device id; an entry is added on the first status that is
     * not DISCONNECTED and removed when the controller reports itself defunct.
     */
    private final Map<String, ExternalAgentDeviceController> devices = new HashMap<>();

    /**
     * One DeviceController per device id, never removed here; findOrAddDeviceController and
     * getDevices access it while holding the manager's own monitor.
     */
    private final Map<String, DeviceController> deviceControllers = new HashMap<>();
    /**
     * Operator username to the device it holds, written by assign and unassign and read to refuse
     * a second RFID assignment for the same operator.
     */
    private final Map<String, DeviceController> assignedOperators = new HashMap<>();
    private final Object sessionMutex = new Object();
    private final TouchAssignController assignController;

    public ExternalAgentDeviceManager(AgentLogic logic, ScheduledExecutorService executor) {
        this(logic, executor, null);
    }

    /**
     * Package-private so a TouchAssignController can be injected; passing null builds one that
     * uses this manager as its assignment listener.
     */
    ExternalAgentDeviceManager(AgentLogic logic, ScheduledExecutorService executor, TouchAssignController assignController) {
        this.logic = logic;
        this.executor = executor;
        this.assignController = assignController == null ? new TouchAssignController(logic, this) : assignController;
        if (executor != null) {
            // First status log after 10 seconds, then every 120 seconds; nothing is scheduled when
            // no executor is given.
            executor.scheduleAtFixedRate(this::logDevicesStatus, 10, 120, TimeUnit.SECONDS);
        }
    }

    void logDevicesStatus() {
        // Log details of devices that are not assignable for the sake of being able to see
        // why devices were unassignable in the past.
        List<DeviceController> deviceList = getDevices();
        // Filled as a side effect of the second count's filter; Java evaluates every argument
        // before LOG.info runs, so the list is complete by the isEmpty check below.
        ArrayList<String> reasons = new ArrayList<>();
        LOG.info("Total: %s    Connected Assignable: %s   Connected not Assignable: %s    Disconnected: %s",
                deviceList.size(),
                deviceList.stream()
                    .filter(DeviceController::isConnected)
                    .filter(DeviceController::canAssign)
                    .count(),
                deviceList.stream().filter(DeviceController::isConnected)
                    .filter(d -> {
                        boolean notAssignable = !d.canAssign();
                        if (notAssignable) {
                            // Each connected but unassignable device adds an entry such as "[did
                            // (reason)]"; disconnected devices are only counted.
                            reasons.add("[" + d.getDid() + " (" + d.unassignableReason() +")]");
                        }
                        return notAssignable;
                    })
                    .count(),
                deviceList.stream().filter(d -> !d.isConnected()).count()
        );
        if (!reasons.isEmpty()) {
            LOG.info("Unassignable devices: %s",
                    reasons.stream().reduce((a, b) -> a + ", " + b).orElse(""));
        }
    }

    @Override
    public void controllerDefunct(ExternalAgentDeviceController dc) {
        // Only the external-agent link is dropped; the DeviceController for the same id stays, and
        // a later status report creates a fresh external-agent controller.
        devices.remove(dc.getDid());
    }

    /**
     * Check and create happen under one lock, so concurrent callers for the same id get the same
     * session; the registration passed on is null if register has not yet been called for that
     * agent.
     */
    public ExternalAgentSession getAgentSession(String agentId) {
        ExternalAgentSession session;
        synchronized(sessionMutex) {
            session = sessions.get(agentId);
            if (session == null) {
                session = new ExternalAgentSession(this, agentId);
                session.register(registrations.get(agentId));
                sessions.put(agentId, session);
            }
        }
        return session;
    }

    /**
     * Requests without an agent or agent id are ignored; otherwise the registration is stored and
     * also pushed to a session that already exists.
     */
    public void register(ExternalAgentAdto agent) {
        if (agent == null || agent.agentId == null) {
            return;
        }
        synchronized(sessionMutex) {
            registrations.put(agent.agentId, agent);
            ExternalAgentSession session = sessions.get(agent.agentId);
            if (session != null) {
                session.register(agent);
            }
        }
    }

    public Object getSessionMutex() {
        return sessionMutex;
    }

    public void sessionDisconnected(ExternalAgentSession agentSession) {
        // Removes whatever session is stored under this agent id, without comparing it to the one
        // passed in.
        sessions.remove(agentSession.getAgentId());
    }

    /**
     * Tasks are dropped silently once the executor is shut down; a Throwable from a task is logged
     * here instead of ending the task unreported.
     */
    public void execute(Runnable runnable) {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                LOG.error(t,"Ext agent device thread error: %s",t.getMessage());
            }
        });
    }
    public void updateDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice, boolean incremental) {
        // Null when the device has never been reported or its controller went defunct.
        ExternalAgentDeviceController device = devices.get(agentDevice.did);
        updateAgentDeviceStatus(agentSession, agentDevice, incremental, device);
    }

    private void updateAgentDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice, boolean incremental, ExternalAgentDeviceController device) {
        ExternalAgentSession oldAgentSession = device == null ? null : device.getAgentSession();
        // A DISCONNECTED report never creates a controller and only detaches when the reporting
        // session owns the device.
        if (agentDevice.status == ExternalAgentDeviceStatus.DISCONNECTED) {
            // Only the session currently owning the device may detach it
            if (device != null && oldAgentSession == agentSession) {
                if (oldAgentSession != null) {
                    oldAgentSession.removeDevice(device);
                }
                device.setAgentSession(null);
            }
        } else {
            // The first report of a new device creates its controller before ownership is assigned
            // below.
            if (device == null) {
                device = newDevice(agentDevice);
                devices.put(agentDevice.did, device);
            }
            // Ownership moves in this order: leave the old session, join the new one, then point
            // the controller at it. Example: session B reports device X while A owns it, so A
            // drops X and B gains it; a later DISCONNECTED from A then finds B as owner and does
            // not detach X.
            if (oldAgentSession != agentSession) {
                if (oldAgentSession != null) {
                    oldAgentSession.removeDevice(device);
                }
                agentSession.addDevice(device);
                device.setAgentSession(agentSession);
            }
        }
        // Device is null only for a DISCONNECTED report of an unknown id; otherwise the
        // DeviceController is found or created and attached before the status is applied.
        if (device != null) {
            DeviceController deviceController = findOrAddDeviceController(agentDevice.did);
            deviceController.attachExternalAgentController(device);
            device.updateStatusFromAgent(agentDevice, incremental);
        }
    }

    /**
     * Package-private factory so the controller type can be replaced without changing the update
     * logic.
     */
    ExternalAgentDeviceController newDevice(ExternalAgentDeviceAdto agentDevice) {
        return new ExternalAgentDeviceController(agentDevice, logic, executor, this);
    }

    /**
     * Synchronized so two callers cannot create two controllers for one id.
     */
    public synchronized DeviceController findOrAddDeviceController(String did) {
        DeviceController deviceController = deviceControllers.get(did);
        if (deviceController == null) {
            deviceController = new DeviceController(did, logic, executor);
            deviceControllers.put(did, deviceController);
            BasConfiguration.DeviceWithAffintyCdto device = logic.getBasConfiguration().getDeviceWithAffinity(did);
            // Affinity is restored only when a stored device-user pairing exists and the real-time
            // clock is believed.
            if (device != null && DateUtil.isRtcBelievable()) {
                Instant startTime = Instant.ofEpochMilli(device.start);
                // Restore the user affinity only if the shift has not yet run out
                if (!startTime.isBefore(DateUtil.getInstant().minus(logic.getBasConfiguration().getMaxShiftTimeMinutes(), ChronoUnit.MINUTES))) {
                    BasConfiguration.UserInfoAdto user = logic.getBasConfiguration().getUser(device.user);
                    if (user != null) {
                        deviceController.setUserAffinity(user.operator, Instant.ofEpochMilli(device.start));
                    }
                }
            }
        }
        return deviceController;
    }

    /**
     * Unlike findOrAddDeviceController, this never creates a controller and returns null for an
     * unknown id.
     */
    public DeviceController findDeviceController(String did) {
        return deviceControllers.get(did);
    }

    /**
     * A copy, so callers can iterate while other threads add controllers.
     */
    public synchronized List<DeviceController> getDevices() {
        return new ArrayList<>(deviceControllers.values());
    }

    public void assignDeviceForUser(BasConfiguration.UserInfoAdto userInfo, String rfid, TouchAssignInitiator touchAssignInitiator) {
        // The last argument is always false on this path; a null result means no device was
        // selected for this user.
        DeviceController controller = assignController.getNext(userInfo.operator,
                userInfo.canTouchAssignDevices,
                userInfo.canFindAllocatedDevices,
                false);

        if (controller != null) {
            // The initiator hears of success before the device is assigned with the current
            // configuration and told about the touch-assign.
            touchAssignInitiator.notifyAssignSuccessful();
            controller.assignDevice(userInfo, (BasConfiguration) logic.basLogic().getConfig());
            controller.touchAssignInitiated(touchAssignInitiator);
        } else {
            LOG.info("No device available for user %s with rfid %s", userInfo.operator.username, rfid);
            // A failed pick is recorded as a no-device event carrying the username and the RFID.
            logic.log(EventAdto.createdDeviceEventNoDevice(
                    BasEventType.RFID_SCAN_FAILED_NO_DEVICES,
                    userInfo.operator.username, rfid));
            touchAssignInitiator.notifyFailed();
        }
    }

    public void assignDeviceForRfid(String rfid, TouchAssignInitiator touchAssignInitiator) {
        // The upper-case form is used for the lookup and in every log and event below.
        rfid = rfid.toUpperCase();
        BasConfiguration.UserInfoAdto operator = ((BasConfiguration) logic.basLogic().getConfig()).getUserForRfid(rfid);
        if (operator != null) {
            DeviceController assignedController = assignedOperators.get(operator.operator.username);
            // An operator already in the assignment map is refused rather than given a second
            // device.
            if (assignedController != null) {
                LOG.info("User %s with rfid %s already has a device assigned (%s)", operator.operator.username, rfid, assignedController.getDid());
                logic.log(EventAdto.createdDeviceEventNoDevice(
                        BasEventType.RFID_SCAN_FAILED_ALREADY_ASSIGNED,
                        operator.operator.username, rfid));
                touchAssignInitiator.notifyFailed();
                return;
            }
            assignDeviceForUser(operator, rfid, touchAssignInitiator);
        } else {
            // Unknown RFIDs are logged as a no-user event and the initiator is told of the
            // failure.
            logic.log(EventAdto.createdDeviceEventNoDidOrUser(BasEventType.RFID_SCAN_FAILED_NO_USER, rfid));
            touchAssignInitiator.notifyFailed();
        }
    }

    @Override
    public void unassign(String operator, DeviceController device) {
        // With no operator given, the operator is found by searching for the first map entry whose
        // value equals this device; if none matches, nothing changes.
        if (operator == null) {
            Map.Entry<String, DeviceController> assignedDevice = assignedOperators.entrySet().stream()
                    .filter(d -> ObjectUtil.areEqual(d.getValue(), device)).findFirst().orElse(null);
            if (assignedDevice == null) {
                LOG.info("Device %s is not assigned to any operator, nothing to unassign", device.getDid());
                return;
            }
            operator = assignedDevice.getKey();
            LOG.warn("Device %s is currently assigned to operator %s.", device.getDid(), operator);
        }
        DeviceController assignedController = assignedOperators.get(operator);
        if (assignedController != null) {
            // The operator's mapping is removed even when it points to a different device; that
            // case is only logged as a warning.
            assignedOperators.remove(operator);
            if (!ObjectUtil.areEqual(assignedController, device)) {
                LOG.warn("Unassigning operator %s from device %s, but they are assigned to device %s", operator, device.getDid(), assignedController.getDid());
            } else {
                LOG.info("Unassigning operator %s from device %s", operator, device.getDid());
            }
        }
    }

    @Override
    public void assign(String operator, DeviceController device) {
        DeviceController assignedController = assignedOperators.get(operator);
        if (assignedController != null) {
            LOG.warn("Operator %s is already assigned to device %s, reassigning to device %s", operator, assignedController.getDid(), device.getDid());
        } else {
            LOG.info("Assigning operator %s to device %s", operator, device.getDid());
        }
        // Overwrites any earlier device for this operator; entries of other operators that map to
        // the same device are left as they are.
        assignedOperators.put(operator, device);
    }

    public void usbAgentConnectionServerDeviceDisconnected(String did) {
        // Queued on the executor with a null reason, so it always takes the full detach path.
        execute(() -> notifyDeviceDetached(did, null));
    }

    void notifyDeviceDetached(String did, ExternalAgentDeviceStatusChangeReason reason) {
        ExternalAgentDeviceController device = devices.get(did);
        if (device != null) {
            // A USB reset keeps the controller and only marks it re-enumerated; any other reason,
            // null included, detaches it. Unknown ids are ignored.
            if (reason == ExternalAgentDeviceStatusChangeReason.USB_RESET) {
                device.reenumerated();
            } else {
                detachAndLogEvent(device);
            }
        }
    }

    private void detachAndLogEvent(ExternalAgentDeviceController device) {
        // The DeviceController is read before the detach call and is what the undock checks and
        // events use.
        DeviceController controller = device.getController();
        device.deviceDetached(true);
        if (shouldLogAnUndockEvent(controller)) {
            logic.log(getUndockEvent(device, controller));
            // Two events are logged only when the assignment state has an undock event flagged
            // loggedByDockControllerWhenInRtaMode.
            logic.log(EventAdto.createDeviceEventNoUser(BasEventType.DELETE_DEVICE_UNDOCK_FUTURE, controller.getDid()));
        }
    }

    private boolean shouldLogAnUndockEvent(DeviceController controller) {
        // Null-safe chain over the controller, assignment state and undock event, so a missing
        // step yields false instead of an exception.
        return controller != null && controller.getAssignmentState() != null && controller.getAssignmentState().getUndockEvent() != null
                && controller.getAssignmentState().getUndockEvent().loggedByDockControllerWhenInRtaMode ;
    }

    private EventAdto getUndockEvent(ExternalAgentDeviceController device, DeviceController controller) {
        // The username is included when an operator is assigned; otherwise the event carries only
        // the device id.
        return controller.getAssignedOperator() != null ?
                EventAdto.createDeviceEvent(controller.getAssignmentState().getUndockEvent(), device.getDid(), controller.getAssignedOperator().username)
                : EventAdto.createDeviceEventNoUser(controller.getAssignmentState().getUndockEvent(), device.getDid());
    }

    public void shutdown() {
        // Interrupts running tasks; after this, execute drops new tasks.
        executor.shutdownNow();
    }

    public void deviceConnected(Device device) {
        LOG.info("deviceConnected : %s", device.getDid());
        // Runs on the caller's thread, unlike disconnects, and resets the session status to
        // UnknownDeviceState.
        DeviceController dc = findOrAddDeviceController(device.getDid());
        dc.getStatus().setSessionStatus(DeviceStatus.Session.UnknownDeviceState, false);
    }

    public void discoveryResponseUpdated(Device device) {
    }

    public void chargeStatusUpdated(Device device, BatteryStatus status) {
    }

    public void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason) {
        // Queued on the executor, so the detach runs asynchronously with the given reason.
        execute(() -> notifyDeviceDetached(device.getDid(), reason));
    }

    public void initCurrentDevices(List<PssDevice> pssDevices) {
        for(PssDevice device : pssDevices){
            // Pre-creates controllers for known devices, which also restores any in-shift user
            // affinity.
            findOrAddDeviceController(device.getDid());
        }
    }
    
}
