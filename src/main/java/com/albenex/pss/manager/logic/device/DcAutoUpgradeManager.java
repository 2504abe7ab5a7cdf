/*
 * Gates dock controller auto upgrades behind a daily time window and runs each upgrade through the
 * controller's external agent, filling in the hooks declared by EstateAutoUpgradeManager.
 * canUpgradeNow turns the current time into a second of the day and asks secondsUntilNextWindow
 * whether it falls in the window. When it does not, a flag is cached and a one-shot task is
 * scheduled to clear the flag and retry once the window opens. updateActiveWindow cancels that
 * task when the window bounds change. The window fields and the pending task are shared with
 * executor threads and guarded by the inherited mutex.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerExternalAgentController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerTempState;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerUpgradeError;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.DeviceImagesResource;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DcAutoUpgradeManager extends EstateAutoUpgradeManager<DockControllerController> {
    private static final Log LOG = Log.makeLog();

    /**
     * Thirty minutes, reported through getMaximumUpgradeDurationSeconds.
     */
    private static final int DC_MAX_UPGRADE_DURATION_SECONDS = 30 * 60;

    private final Logic logic;

    /**
     * Both bounds are seconds from midnight. Equal bounds mean the window is open all day.
     */
    private int activeWindowStartTimeSeconds;
    private int activeWindowEndTimeSeconds;

    /**
     * True while a retry task is pending, so isInWindow can answer false without recomputing the
     * time.
     */
    private boolean cachedOutsideWindow;
    private ScheduledFuture<?> checkWindowCallback;

    public DcAutoUpgradeManager(TracingExecutor executor, Logic logic) {
        super(executor, logic.getInitSettings().getMaxSimultaneousDcUpgrades());
        this.logic = logic;

        final SettingsController settings = logic.getSettings();
        activeWindowStartTimeSeconds = settings.getDcAutoUpgradeWindowStartTime();
        activeWindowEndTimeSeconds = settings.getDcAutoUpgradeWindowEndTime();
    }

    /**
     * Only an actual change resets state. Cancelling the pending task and clearing the flag makes
     * the next check recompute against the new bounds. cancel(false) does not interrupt a task
     * that is already running; that task detects the change through its identity check instead.
     */
    public void updateActiveWindow(int startTime, int endTime) {
        synchronized(mutex) {
            if((activeWindowStartTimeSeconds != startTime) || (activeWindowEndTimeSeconds != endTime)) {
                if(checkWindowCallback != null) {
                    checkWindowCallback.cancel(false);
                    checkWindowCallback = null;
                    cachedOutsideWindow = false;
                }

                activeWindowStartTimeSeconds = startTime;
                activeWindowEndTimeSeconds = endTime;
            }
        }
    }

    private boolean isInWindow(long time) {
        boolean result = true;
        if(cachedOutsideWindow) {
            if (OsUtil.RUNNING_IN_JUNIT) {
                LOG.info("System is not in upgrade window based on previous check");
            }
            result = false;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // The day is measured in the default time zone, so 13:05:30 gives 13*3600 + 5*60 + 30
            // = 47130.
            final int secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                    + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);

            final int secondsUntilNextWindow = secondsUntilNextWindow(secondOfDay, activeWindowStartTimeSeconds, activeWindowEndTimeSeconds);
            if(secondsUntilNextWindow == 0) {
                result = true;
            } else {
                outsideWindow(secondsUntilNextWindow);
                result = false;
            }
        }
        return result;
    }

    /**
     * Calculate when the next active window will start (or return 0 if we are already inside a window).
     *
     * @param secondOfDay       time to start calculating from, in seconds from midnight
     * @param startOfWindow     start of the active window in seconds from midnight
     * @param endOfWindow       end of active window in seconds from midnight
     * @return seconds until the next window starts, or 0 if already inside the window
     */
    public static int secondsUntilNextWindow(int secondOfDay, int startOfWindow, int endOfWindow) {
        if(startOfWindow == endOfWindow) {
            return 0;   // we are in the window if the start and end are the same
        }

        final int DAY_IN_SECONDS = 24 * 60 * 60;

        // For an overnight window the end is moved into the next day, and early-morning times are
        // shifted the same way. For example, with start 79200 (22:00) and end 21600 (06:00), the
        // end becomes 108000. At 03:00 (10800) the time becomes 97200, which is inside the window,
        // so the result is 0. At 12:00 (43200) the time becomes 129600, and the result is 79200 +
        // 86400 - 129600 = 36000.
        final boolean isOvernight = (endOfWindow < startOfWindow);  // window is overnight if end time is "before" start time
        if(isOvernight) {
            endOfWindow += DAY_IN_SECONDS;
        }
        if((secondOfDay < startOfWindow) && isOvernight) {
            secondOfDay += DAY_IN_SECONDS;
        }
        // The end bound is inclusive, so the exact end second still counts as inside.
        final boolean isInWindow = (secondOfDay >= startOfWindow) && (secondOfDay <= endOfWindow);
        if(isInWindow) {
            return 0;   // already in the active window
        } else if(secondOfDay < startOfWindow) {
            return startOfWindow - secondOfDay;     // seconds until the start of the window
        } else {
            // The window has already passed today, so the count runs to tomorrow's start. For
            // example, with the window 32400-61200 at 18:00 (64800), the result is 32400 + 86400 -
            // 64800 = 54000.
            return startOfWindow + DAY_IN_SECONDS - secondOfDay;  // seconds until the start of the window
        }
    }

    private void outsideWindow(final int secondsFor) {
        if (OsUtil.RUNNING_IN_JUNIT) {
            LOG.info("System is outside upgrade window for another %s seconds", secondsFor);
        }

        synchronized(mutex) {
            cachedOutsideWindow = true;

            // The one-element array lets the task compare against its own future, which exists
            // only once schedule returns. The array is filled while the mutex is still held, so
            // the task, which needs the mutex, always sees it set.
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            checkWindowCallback = executor.schedule("retry-upgrade-in-window", () -> {
                synchronized(mutex) {
                    // updateActiveWindow clears or replaces checkWindowCallback. A stale task must
                    // then leave the flag and the retry alone.
                    if(checkWindowCallback != self[0]) {
                        return; // replaced by a window change; a newer callback owns the flag
                    }
                    checkWindowCallback = null;
                    cachedOutsideWindow = false;
                }
                // Runs after the mutex is released, so the base class can take its own locks.
                tryStartNextAutoUpgrade(); // as we are now inside upgrade window, try starting another upgrade
            }, secondsFor, TimeUnit.SECONDS);
            self[0] = checkWindowCallback;
        }
    }

    @Override
    protected void doAutoUpgrade(DockControllerController target) {
        if (!target.isConnected() || !target.isUpgradeSupported()) {
            upgradeComplete(target.getDid(), "dock controller is no longer connected or no longer supports upgrade");
            return;
        }

        // The controller's status may have changed since it was queued, so it is re-evaluated and
        // rechecked before any work. Each early exit releases the upgrade slot through
        // upgradeComplete.
        target.evaluateAutoUpgradeStatus(null, true, false);
        final DockControllerController.DcAutoUpgradeStatus status = target.getAutoUpgradeStatus(false);
        if (status != DockControllerController.DcAutoUpgradeStatus.ReadyForUpgrade) {
            upgradeComplete(target.getDid(), "dock controller is no longer ready for auto upgrade (status=" + status + ")");
            return;
        }

        // A failure in image lookup, auditing, the state update or the agent request lands in the
        // catch block. There both the controller and the manager slot are marked complete.
        try {
            final DeviceImage upgradeImage = logic.dockControllerLogic().getDockControllerImageForRevision(target.getHardwareRevision(), target.getUpgradeExtraHwRevs());
            final DeviceImageFile imageFile = DeviceImagesResource.getDeviceImageFile(logic, upgradeImage.getId());

            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.DEVICE_UPGRADE_DOCK_CONTROLLER_AUTO, target, imageFile.getAuditLogDescription());

            // The controller is marked UPGRADING before the firmware request is sent.
            final DockControllerStatusUpdate update = new DockControllerStatusUpdate(target.getDid());
            update.setTempState(DockControllerTempState.UPGRADING);
            target.update(update, true);

            final DockControllerExternalAgentController agent = target.getAgent();
            if(agent == null) {
                LOG.error("Non agent mode upgrade is unsupported");
                target.autoUpgradeComplete(DockControllerUpgradeError.DeviceNotReady.name());
                upgradeComplete(target.getDid(), "non-agent mode upgrade is unsupported");
            } else {
                // The callback may run later on another thread. A null error means success, and
                // both the controller record and the manager slot are finished there.
                agent.requestFirmwareUpdate(target.getDid(), imageFile, (did, error) -> {
                    target.autoUpgradeComplete(error == null ? null : error.name());
                    upgradeComplete(did, (error == null) ? "firmware update completed successfully" : ("firmware update failed: " + error.name()));
                });
            }
        } catch(Throwable t) {
            LOG.error(t,"Failed to complete auto upgrade for dock controller: %s", target.getDid());
            target.autoUpgradeComplete("unknown error");
            upgradeComplete(target.getDid(), "failed to initiate auto upgrade: " + t.getMessage());
        }
    }

    @Override
    protected void upgradeTimedOut(DockControllerController target) {
        // Only the controller is told of the timeout here, with the reason "timed out".
        target.autoUpgradeComplete("timed out");
    }

    @Override
    protected boolean canUpgradeNow() {
        // The window check may schedule a retry as a side effect when it returns false.
        return isInWindow(DateUtil.currentTimeMillis());
    }

    @Override
    protected int getMaximumUpgradeDurationSeconds() {
        return DC_MAX_UPGRADE_DURATION_SECONDS;
    }
}
