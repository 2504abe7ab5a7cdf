/*
 * Manages video walls made of panels that each show live view from one device: one shared wall
 * plus walls belonging to a single HTTP session, created on demand. All wall and panel changes are
 * made while holding one lock object and are announced through listeners.fireTvmWallUpdated so
 * clients can refresh. start() must run before use: it resets both wall sets, creates the global
 * wall with four panels and registers device and streaming-control listeners, which shutdown()
 * removes again. Device updates are passed to every wall in both sets, and a session's walls live
 * until cleanupSession drops them.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TvmLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * We always have a single global CCTV wall, created on {@link #start()}.
     */
    public static final String GLOBAL_CCTV_WALL_IDENT = "1";

    /**
     * Shared walls looked up by identifier; in this class only start() adds to it, so it holds
     * just the global wall.
     */
    private final TvmWallSet globalWalls = new TvmWallSet();
    /**
     * Walls of each HTTP session, created lazily on that session's first session-wall lookup and
     * removed by cleanupSession; a plain HashMap, so every access happens under lock.
     */
    private final Map<HttpSession, TvmWallSet> sessionWalls = new HashMap<>();
    /**
     * Guards both wall sets and all panel changes; Java monitors are reentrant, so code already
     * holding it can call updateWallPanelCount or updateWallSetForDevice.
     */
    private final Object lock = new Object();
    private final TvmEventLog eventLog;
    private final DeviceGpioInterpretationRules gpioRules;

    /**
     * Kept as fields so shutdown() removes the exact instances registered in start(); a fresh
     * this::deviceUpdated is not guaranteed to equal the first one.
     */
    private PssServerListener.DeviceListener deviceListener;
    private PssServerListener.DevicesStreamingControlsListener streamingControlsListener;

    public TvmLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        this.eventLog = new TvmEventLog(listeners);
        this.gpioRules = new DeviceGpioInterpretationRules(logic.getInitSettings());
    }

    public void start() {
        synchronized (lock) {
            // Clearing first means a repeated start() discards walls from any earlier run instead
            // of adding a second global wall.
            sessionWalls.clear();
            globalWalls.clear();

            // Init our global CCTV wall
            globalWalls.add(createWall(GLOBAL_CCTV_WALL_IDENT, 4, false));

            if (deviceListener != null) {
                listeners.removeServerListener(deviceListener);
                listeners.removeServerListener(streamingControlsListener);
            }
            deviceListener = this::deviceUpdated;
            streamingControlsListener = this::deviceAvStreamingControlsChanged;

            listeners.addServerListener(deviceListener);
            listeners.addServerListener(streamingControlsListener);
        }
    }

    public void shutdown() {
        listeners.removeServerListener(deviceListener);
        listeners.removeServerListener(streamingControlsListener);
    }

    public TvmEventLog getEventLog() {
        return eventLog;
    }

    public DeviceGpioInterpretationRules getGpioRules() {
        return gpioRules;
    }

    public TvmWall getGlobalCctvWall() {
        // A null session restricts the search to the global set, so this never creates a session
        // wall.
        return findWall(GLOBAL_CCTV_WALL_IDENT, null);
    }

    /**
     * Global walls take precedence, so an identifier in the shared set is returned even when a
     * session is given. Otherwise, with a session, the session wall is found or created with one
     * panel. Returns null only when the identifier is not global and session is null.
     */
    public TvmWall findWall(String identifier, HttpSession session) {
        TvmWall wall;
        synchronized (lock) {
            wall = globalWalls.get(identifier);
            if (wall == null && session != null) {
                wall = findOrAddSessionWall(identifier, session);
            }
        }
        return wall;
    }

    public TvmWall findOrAddSessionWall(String identifier, HttpSession session) {
        TvmWall wall;
        synchronized (lock) {
            var wallSet = getSessionWalls(session);
            // New session walls start with one panel and are flagged as user-session walls;
            // computeIfAbsent returns the same wall for repeated calls with the same identifier
            // and session.
            wall = wallSet.computeIfAbsent(identifier, ident -> createWall(ident, 1, true));
        }
        return wall;
    }

    /**
     * Panels are added through updateWallPanelCount, which also fires a wall-updated event for the
     * new wall before it is stored in any set.
     */
    private TvmWall createWall(String identifier, int panelCount, boolean forUserSession) {
        var newWall = new TvmWall(identifier, forUserSession);
        updateWallPanelCount(newWall, panelCount);
        return newWall;
    }

    private TvmWallSet getSessionWalls(HttpSession session) {
        return sessionWalls.computeIfAbsent(session, s -> new TvmWallSet());
    }

    /**
     * This method will add the provided device to a {@link TvmPanel} of the wall. If a panel index is
     * given, that panel is used. Otherwise the panel is chosen as:
     * <ol>
     *     <li>The first empty panel (not displaying live-view)</li>
     *     <li>Least recently switched (if no panel is empty)</li>
     * </ol>
     *
     * For example:
     * <ul>
     *     <li>If we have panels: <code>[empty, empty, live-view]</code> this function will add
     *     the device to panel <code>0</code>.</li>
     *
     *     <li>If we have panels: <code>[live-view, empty, live-view]</code> this function will add
     *     the device to panel <code>1</code>.</li>
     *
     *     <li>If we have panels: <code>[live-view, live-view, live-view]</code> this function will add
     *     the device to the panel whose live-view was switched <code>least recently</code></li>
     * </ul>
     *
     * @return true if the device was added to a panel, false if the given panel index is out of range
     *     or the wall has no panels.
     * @throws WebApplicationException FORBIDDEN if the visit or device is missing, or live view of the
     *     device is not allowed.
     */
    public boolean addLiveView(TvmWall wall, Integer panelIndex, DeviceController device, UserPermissionProvider visit) {
        // Permission checks run before the lock is taken, so a rejected request never touches the
        // wall.
        if (visit == null || device == null) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        var allowedActions = new DeviceAllowedActions(device, visit);
        if (!allowedActions.isVisible() || !allowedActions.allowViewLive()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        synchronized (lock) {
            var identifier = wall.getIdentifier();
            TvmPanel panel;
            // Without a panelIndex, prefer an empty panel, else the least recently switched one
            if (panelIndex != null) {
                // With four panels the valid indexes are 0 to 3; index 4 only logs and returns
                // false, leaving every panel unchanged.
                if (panelIndex < 0 || panelIndex >= wall.getPanelCount()) {
                    LOG.error("addLiveView(%s, %s): panelIndex out of range", identifier, panelIndex);
                    return false;
                }
                panel = wall.getPanel(panelIndex);
            } else {
                // Use the first empty panel
                panel = wall.getPanels().stream().filter(TvmPanel::isEmpty).findFirst().orElse(null);
                if (panel == null) {
                    // If no panel is empty, find the most stale panel.
                    panel = wall.getPanels().stream().min(Comparator.comparingLong(TvmPanel::getLastSwitchTime)).orElse(null);
                }
                if (panel == null) {
                    return false;
                }
            }

            // The panel's stream controller is looked up by device id from the device logic's live
            // stream manager.
            panel.switchToLiveView(device, getDeviceAvStreamController(device));

            listeners.fireTvmWallUpdated(wall);
            return true;
        }
    }

    /**
     * An out-of-range index is ignored without error, and a panel with no device is left as it is,
     * with no permission check and no event. Only a panel already showing a device has its stream
     * controls switched, after the same visibility and live-view checks that addLiveView uses.
     */
    public void updateLiveView(TvmWall wall, int panelIndex, TvmLiveViewAdto liveView, UserPermissionProvider visit) {

        synchronized (lock) {
            if (panelIndex < 0 || panelIndex >= wall.getPanelCount()) {
                return;
            }
            var panel = wall.getPanel(panelIndex);
            var device = panel.getDevice();
            if (device != null) {
                if (visit == null) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                var allowedActions = new DeviceAllowedActions(device, visit);
                if (!allowedActions.isVisible() || !allowedActions.allowViewLive()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                panel.switchStreamControl(liveView);
                listeners.fireTvmWallUpdated(wall);
            }
        }
    }

    public boolean resetWall(TvmWall wall, UserPermissionProvider visit) {
        return resetWallPanels(wall, null, visit);
    }

    public boolean resetWallPanel(TvmWall wall, int panelIndex, UserPermissionProvider visit) {
        return resetWallPanels(wall, panelIndex, visit);
    }

    /**
     * A null panelIndex empties every panel without checking any device permission. With an index,
     * the device currently shown must be visible and allowed for live view before that panel is
     * emptied. Returns false only for an out-of-range index; an already empty panel still succeeds
     * and fires an update.
     */
    public boolean resetWallPanels(TvmWall wall, Integer panelIndex, UserPermissionProvider visit) {
        synchronized (lock) {
            if (panelIndex == null) {
                wall.getPanels().forEach(TvmPanel::switchToEmpty);
            } else {
                if (panelIndex < 0 || panelIndex >= wall.getPanelCount()) {
                    return false;
                }

                var device = wall.getPanel(panelIndex).getDevice();
                if (device != null) {
                    var allowedActions = new DeviceAllowedActions(device, visit);
                    if (!allowedActions.isVisible() || !allowedActions.allowViewLive()) {
                        throw new WebApplicationException(Response.Status.FORBIDDEN);
                    }
                }

                wall.getPanel(panelIndex).switchToEmpty();
            }

            listeners.fireTvmWallUpdated(wall);
            return true;
        }
    }

    /**
     * Panels are trimmed from the end, then new ones are appended numbered from the current count,
     * so surviving panels keep their index and content. Example: 4 to 2 removes index 3 then 2,
     * and 1 to 4 adds panels 1, 2 and 3. Only one of the two loops does anything, and a count of
     * zero removes all panels.
     */
    public void updateWallPanelCount(TvmWall wall, int newCount) {
        synchronized (lock) {
            for (int p = wall.getPanelCount(); p > newCount; p--) {
                wall.getPanels().remove(p - 1);
            }
            for (int p = wall.getPanelCount(); p < newCount; p++) {
                wall.getPanels().add(new TvmPanel(p));
            }
            listeners.fireTvmWallUpdated(wall);
        }
    }

    private void deviceUpdated(DeviceController controller) {
        updateWallSetsForDevice(controller);
    }

    private void deviceAvStreamingControlsChanged(DeviceAvStreamController avStreamController) {
        // Streaming-control changes are reduced to the device controller so both kinds of event
        // take the same path.
        updateWallSetsForDevice(avStreamController.getController());
    }

    /**
     * Every wall in every session is offered the update, not just walls showing the device;
     * TvmWall.deviceUpdated decides whether a wall changed.
     */
    private void updateWallSetsForDevice(DeviceController controller) {
        synchronized (lock) {
            updateWallSetForDevice(globalWalls, controller);
            sessionWalls.forEach((s, wallSet) -> updateWallSetForDevice(wallSet, controller));
        }
    }

    private void updateWallSetForDevice(TvmWallSet wallSet, DeviceController controller) {
        // Re-enters the lock already held by updateWallSetsForDevice; an event fires only for
        // walls that report a change.
        synchronized (lock) {
            wallSet.forEach((ident, wall) -> {
                if (wall.deviceUpdated(controller)) {
                    listeners.fireTvmWallUpdated(wall);
                }
            });
        }
    }

    /**
     * Static so session-teardown code can release a session's walls given only Logic; it does
     * nothing if either argument is null or Logic has no TvmLogic.
     */
    public static void cleanupSession(HttpSession session, Logic logic) {
        if (session == null || logic == null) {
            return;
        }

        var tvmLogic = logic.tvmLogic();
        if (tvmLogic != null) {
            tvmLogic.cleanupSession(session);
        }
    }

    private void cleanupSession(HttpSession session) {
        synchronized (lock) {
            // The session's walls are dropped from the map and no wall-updated event is fired for
            // them.
            var previous = sessionWalls.remove(session);
            if (previous != null) {
                LOG.info("cleanupSession, removing previous=%s", previous);
            }
        }
    }

    private DeviceAvStreamController getDeviceAvStreamController(DeviceController controller) {
        return getLogic().deviceLogic().getLiveStreamManager().getDeviceStreamController(controller.getDid());
    }
}
