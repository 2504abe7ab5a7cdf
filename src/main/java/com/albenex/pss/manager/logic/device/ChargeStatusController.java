package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.ChargedStatus;
import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.util.TracingExecutor;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The charge state of one device: the battery status it reports, where it is (docked or not),
 * how long it has been charging, and, for a device managed by a site, the state the site reports.
 * It decides whether the device meets the touch assign charge criteria (fully charged, or charging
 * for the minimum time) and tells the device when that changes with time alone.
 */
public class ChargeStatusController {

    private final Supplier<TouchAssignChargeCriteria> criteria;
    private final Runnable statusChanged;
    private final TracingExecutor scheduler;

    private BatteryStatus current;
    private BatteryStatus lastKnown = new BatteryStatus();
    private BatteryStatus.SimpleWebChargeStatus remoteStatus;
    private boolean docked;
    private DockControllerController dockController;
    private boolean located;
    private String batteryId;
    private Instant chargingSince;
    private ScheduledFuture<?> criteriaTimer;

    public ChargeStatusController(Supplier<TouchAssignChargeCriteria> criteria, Runnable statusChanged, TracingExecutor scheduler) {
        this.criteria = criteria;
        this.statusChanged = statusChanged;
        this.scheduler = scheduler;
    }

    /** Stores the reported status; true when it differs from the previous one. */
    public synchronized boolean setBatteryStatus(BatteryStatus status) {
        boolean changed = !Objects.equals(current, status);
        boolean wasCharging = isCharging(current);
        current = status;
        if (status != null) {
            lastKnown = status;
        }
        if (isCharging(status) && !wasCharging) {
            chargingSince = Instant.now();
            scheduleCriteriaCheck();
        } else if (!isCharging(status) && !(status != null && status.isCharged())) {
            chargingSince = null;
        }
        return changed;
    }

    /** The current status; an empty status when none is reported. */
    public synchronized BatteryStatus getCurrentBatteryStatus() {
        return current != null ? current : new BatteryStatus();
    }

    /** The last status reported, kept after the device stops reporting (e.g. when undocked). */
    public synchronized BatteryStatus getLastKnownBatteryStatus() {
        return lastKnown;
    }

    public synchronized void setLocation(boolean docked, DockControllerController dockController, boolean located) {
        if (this.docked != docked) {
            chargingSince = docked && isCharging(current) ? Instant.now() : null;
            if (!docked) {
                current = null;
            }
        }
        this.docked = docked;
        this.dockController = dockController;
        this.located = located;
        scheduleCriteriaCheck();
    }

    public synchronized void setBatteryId(String batteryId) {
        if (!Objects.equals(this.batteryId, batteryId)) {
            // A new battery: its charging time starts again.
            this.batteryId = batteryId;
            chargingSince = isCharging(current) ? Instant.now() : null;
            scheduleCriteriaCheck();
        }
    }

    public synchronized BatteryStatus.SimpleWebChargeStatus getRemoteStatus() {
        return remoteStatus;
    }

    /** The state reported by the site managing the device; null when managed here. */
    public synchronized void setRemoteStatus(BatteryStatus.SimpleWebChargeStatus remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    public synchronized ChargedStatus getChargedStatus() {
        return current == null ? null : current.charged;
    }

    /** Whole minutes the device has been charging, or null when it is not charging. */
    public synchronized Long getChargingMinutes() {
        return chargingSince == null ? null : Duration.between(chargingSince, Instant.now()).toMinutes();
    }

    /** The touch assign charge criteria in force, or null. */
    public TouchAssignChargeCriteria getCriteria() {
        return criteria.get();
    }

    /** Whether the device, docked, is charged enough for touch assign. */
    public synchronized boolean meetsChargeCriteria() {
        if (!docked || current == null) {
            return false;
        }
        if (current.isCharged()) {
            return true;
        }
        TouchAssignChargeCriteria c = criteria.get();
        if (c == null) {
            return false;
        }
        if (c.fullChargeRequired) {
            return false;
        }
        return chargingSince != null && !Duration.between(chargingSince, Instant.now()).minusMinutes(c.minChargeTimeMins).isNegative();
    }

    public synchronized BatteryStatus.SimpleWebChargeStatus getSimpleWebStatus() {
        if (remoteStatus != null) {
            return remoteStatus;
        }
        if (current == null) {
            return BatteryStatus.SimpleWebChargeStatus.NotCharging;
        }
        if (current.isCharged()) {
            return current.charged == ChargedStatus.reduced_high_temp ? BatteryStatus.SimpleWebChargeStatus.ChargedReducedHighTemp
                    : BatteryStatus.SimpleWebChargeStatus.Charged;
        }
        boolean ready = meetsChargeCriteria();
        if (isCharging(current)) {
            return ready ? BatteryStatus.SimpleWebChargeStatus.ChargingReady : BatteryStatus.SimpleWebChargeStatus.ChargingNotReady;
        }
        if (docked) {
            return ready ? BatteryStatus.SimpleWebChargeStatus.NotChargingDockedReady : BatteryStatus.SimpleWebChargeStatus.NotChargingDockedNotReady;
        }
        return BatteryStatus.SimpleWebChargeStatus.NotCharging;
    }

    /** The touch assign criteria changed: re-evaluates and tells the device. */
    public void chargeCriteriaChanged() {
        synchronized (this) {
            scheduleCriteriaCheck();
        }
        statusChanged.run();
    }

    /** Schedules a status change notice for when the minimum charging time will have passed. */
    private void scheduleCriteriaCheck() {
        if (criteriaTimer != null) {
            criteriaTimer.cancel(false);
            criteriaTimer = null;
        }
        TouchAssignChargeCriteria c = criteria.get();
        if (scheduler == null || c == null || c.fullChargeRequired || !docked || chargingSince == null) {
            return;
        }
        long remainingMs = Duration.between(Instant.now(), chargingSince.plus(Duration.ofMinutes(c.minChargeTimeMins))).toMillis();
        if (remainingMs > 0) {
            criteriaTimer = scheduler.schedule("charge criteria", statusChanged, remainingMs, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean isCharging(BatteryStatus status) {
        return status != null && status.charger == ChargerStatus.charge;
    }

    @Override
    public synchronized String toString() {
        return "charge[" + getSimpleWebStatus() + (batteryId != null ? ", battery " + batteryId : "")
                + (dockController != null ? ", docked" : "") + (located ? "" : ", not located") + "]";
    }
}
