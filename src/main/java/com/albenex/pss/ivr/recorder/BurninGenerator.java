/*
 * Carries the per-frame inputs that a BurninFormat reads while rendering. generateBurninText
 * stores the local date-time and sensor state in package-visible fields, then passes itself to the
 * format, which reads them back. The serial is normalised once, in the constructor.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class BurninGenerator {
    private BurninFormat format;
    ZonedDateTime dateTime;
    String deviceSerial;
    RtspTimingAnalyzer timing;
    int frameNumber = 0;
    BurninSensorState sensorState;

    public BurninGenerator(BurninFormat format, String deviceSerial) {
        this.format = format;

        // Null or empty serials show as "?". Longer ones are cut to eight characters, e.g.
        // "ABCDEFGHIJ" becomes "ABCDEFGH".
        if (StringUtil.isEmpty(deviceSerial)) {
            this.deviceSerial = "?";
        } else if (deviceSerial.length() > 8) {
            this.deviceSerial = deviceSerial.substring(0, 8);
        } else {
            this.deviceSerial = deviceSerial;
        }
    }

    public String generateBurninText(Instant timestamp, BurninSensorState sensorState) {
        dateTime = ZonedDateTime.ofInstant(timestamp, ZoneId.systemDefault());
        this.sensorState = sensorState;
        return format.generateBurninText(this);
    }

    public void setTiming(RtspTimingAnalyzer timing) {
        this.timing = timing;
    }
}
