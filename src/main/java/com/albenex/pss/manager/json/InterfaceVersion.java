package com.albenex.pss.manager.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Payload of the interfaceVersion message a device sends first on its JSON connection: the
 * version of the interface and the optional message groups it supports. The server only sends
 * messages of a group the device lists. Feature names:
 * <ul>
 * <li>{@value #UPGRADE}: upgradeStatusEnable, upgradeStatus, upgradeImageWritten</li>
 * <li>{@value #CAPS_CONFIGURATION}: requestCapsConfiguration, capsConfiguration, capsConfigure</li>
 * <li>{@value #TOUCH_ASSIGN}: touchAssignEnable</li>
 * <li>{@value #BATTERY_STATUS}: batteryStatusEnable, batteryStatus</li>
 * <li>{@value #BOARD_OPTIONS}: requestBoardOptions, boardOptions, boardOptionsConfigure</li>
 * <li>{@value #REASSIGN}: the reassign messages</li>
 * <li>{@value #HEARTBEAT}: heartbeatEnable, heartbeat</li>
 * <li>{@value #CLOCK_SYNC}: clockSyncEnable, clockSync, clockSyncStatus</li>
 * </ul>
 */
public class InterfaceVersion
{
    public static final String UPGRADE = "upgrade";
    public static final String CAPS_CONFIGURATION = "capsConfiguration";
    public static final String TOUCH_ASSIGN = "touchAssign";
    public static final String BATTERY_STATUS = "batteryStatus";
    public static final String BOARD_OPTIONS = "boardOptions";
    public static final String REASSIGN = "reassign";
    public static final String HEARTBEAT = "heartbeat";
    public static final String CLOCK_SYNC = "clockSync";

    private int version;
    private List<String> features;

    /**
     * No-arg constructor kept for reflective JSON construction.
     */
    protected InterfaceVersion()
    {
    }

    public InterfaceVersion(int version, List<String> features)
    {
        this.version = version;
        this.features = features == null ? null : new ArrayList<>(features);
    }

    /** The version recorded for a device that never sent one: version 0, no features. */
    public static InterfaceVersion empty()
    {
        return new InterfaceVersion(0, Collections.emptyList());
    }

    public int getVersion()
    {
        return version;
    }

    public List<String> getFeatures()
    {
        return features == null ? Collections.emptyList() : Collections.unmodifiableList(features);
    }

    public boolean isSupported(String feature)
    {
        return features != null && features.contains(feature);
    }

    public boolean isUpgradeSupported()
    {
        return isSupported(UPGRADE);
    }

    public boolean isCapsConfigurationSupported()
    {
        return isSupported(CAPS_CONFIGURATION);
    }

    public boolean isTouchAssignSupported()
    {
        return isSupported(TOUCH_ASSIGN);
    }

    public boolean isBatteryStatusSupported()
    {
        return isSupported(BATTERY_STATUS);
    }

    public boolean isBoardOptionsSupported()
    {
        return isSupported(BOARD_OPTIONS);
    }

    public boolean isReAssignSupported()
    {
        return isSupported(REASSIGN);
    }

    public boolean isHeartbeatSupported()
    {
        return isSupported(HEARTBEAT);
    }

    public boolean isClockSyncSupported()
    {
        return isSupported(CLOCK_SYNC);
    }

    @Override
    public String toString()
    {
        return "InterfaceVersion[version=" + version + ", features=" + features + "]";
    }
}
