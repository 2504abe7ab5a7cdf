package com.albenex.pss.manager.json;

import java.util.Objects;

/**
 * The battery state a device reports: what its charger is doing, how a finished charge ended,
 * the charge level if the device knows it, and whether the battery is too hot.
 */
public class BatteryStatus {

    /**
     * The charge state shown in the web client's device list, worked out from the battery status
     * and whether the device is docked and ready for use.
     */
    public enum SimpleWebChargeStatus {
        /** Fully charged. */
        Charged,
        /** Charging stopped short of full because the battery was hot. */
        ChargedReducedHighTemp,
        /** Charging, and charged enough to be used. */
        ChargingReady,
        /** Charging, not yet charged enough to be used. */
        ChargingNotReady,
        /** Docked but not charging, and charged enough to be used. */
        NotChargingDockedReady,
        /** Docked but not charging, and not charged enough to be used. */
        NotChargingDockedNotReady,
        /** Not charging. */
        NotCharging,
        /** The battery is faulty. */
        BadBattery,
        /** Docked at a site too old to report the charge state. */
        OldSite
    }

    /** What the charger is doing; null if not reported. */
    public ChargerStatus charger;

    /** How a finished charge ended, if it ended short of normal. */
    public ChargedStatus charged;

    /** Charge level in percent, if the device reports it. */
    public Integer percentage;

    /** True if the battery is reported too hot to charge normally. */
    public Boolean highTemp;

    /** Which battery metric the percentage comes from, as the device names it; null if none. */
    public String percentageSource;

    /** True if the device has stopped charging at the Battery Life Extender charge cap. */
    public Boolean chargeLimitReached;

    public BatteryStatus() {
    }

    public BatteryStatus(ChargerStatus charger) {
        this.charger = charger;
    }

    /** True when the charger has finished: the battery is full. */
    public boolean isCharged() {
        return charger == ChargerStatus.done;
    }

    /** True when a charger is connected, charging or finished. */
    public boolean isChargerPresent() {
        return charger == ChargerStatus.charge || charger == ChargerStatus.done;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public String getPercentageSource() {
        return percentageSource;
    }

    /** True if the battery is hot, either reported directly or as the reason a charge ended. */
    public boolean isHighTemp() {
        return Boolean.TRUE.equals(highTemp) || charged == ChargedStatus.reduced_high_temp;
    }

    /**
     * True if the two statuses differ at most in the charge level, a change too small to be worth
     * telling clients about at once. Two nulls are equivalent; null and a status are not.
     */
    public static boolean areEquivalent(BatteryStatus a, BatteryStatus b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.charger == b.charger && a.charged == b.charged && a.isHighTemp() == b.isHighTemp()
                && Objects.equals(a.chargeLimitReached, b.chargeLimitReached);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatteryStatus)) return false;
        BatteryStatus that = (BatteryStatus) o;
        return charger == that.charger && charged == that.charged
                && Objects.equals(percentage, that.percentage) && Objects.equals(highTemp, that.highTemp)
                && Objects.equals(percentageSource, that.percentageSource)
                && Objects.equals(chargeLimitReached, that.chargeLimitReached);
    }

    @Override
    public int hashCode() {
        return Objects.hash(charger, charged, percentage, highTemp, percentageSource, chargeLimitReached);
    }

    @Override
    public String toString() {
        return "BatteryStatus{charger=" + charger + ", charged=" + charged + ", percentage=" + percentage
                + ", highTemp=" + highTemp + "}";
    }
}
