/*
 * Holds shared names and constants for patrol recording: sensor and channel name strings, a rough
 * video byte rate with a 10% overhead factor for size estimates, and a device-match pattern. The
 * helper methods build per-microphone sensor and output names by adding a fixed suffix, and map an
 * audio source to its channel name.
 */
package com.albenex.pss.ivr.util;

import com.albenex.pss.manager.logic.ccvault.device.vaultconf.VideoChannel;

public class CCPatrolUtil {
    public static final String GPS_SPEED_SENSOR_NAME = "gps_spd";
    public static final String AT_BASE_SENSOR_NAME = "at_base";

    // rough values for estimating bytes produced
    public static final int GPC637_VIDEO_BYTERATE = 1048576; // bytes/sec of video
    public static final double BYTES_ESTIMATE_OVERHEAD = 1.1; // 10% overhead

    public static final String STREAM1 = "ipcam1";
    public static final String STREAM2 = "ipcam2";
    public static final String STREAM3 = "ipcam3";
    public static final String STREAM4 = "ipcam4";
    public static final String WMIC_CHANNEL_NAME = "wmic";

    public static final String GADN_GPS_MODULE_REGEX = "USB\\\\VID_10C4&PID_EA70&MI_01.*";


    /**
     * For a mic named "wmic" this gives "wmic_carrier_detect"; the record, mute and output helpers
     * below use the same suffix pattern.
     */
    public static String getWmicCarrierDetectSensorName(String micName) {
        return micName + "_carrier_detect";
    }

    public static String getWmicRecordButtonSensorName(String micName) {
        return micName + "_record_btn";
    }

    public static String getWmicMuteButtonSensorName(String micName) {
        return micName + "_mute_btn";
    }

    public static String getWmicOutputName(String micName) {
        return micName + "_record_out";
    }

    /**
     * Each camera source maps to its stream name and WMIC maps to the microphone channel. Any
     * other constant gives an empty string, so callers must read "" as no channel.
     */
    public static String getChannelNameFromAudioSource(VideoChannel.AudioSource audioSource) {
        switch (audioSource) {
            case CAMERA1:
                return STREAM1;
            case CAMERA2:
                return STREAM2;
            case CAMERA3:
                return STREAM3;
            case CAMERA4:
                return STREAM4;
            case WMIC:
                return WMIC_CHANNEL_NAME;
            default:
                return "";
        }
    }

}
