package com.albenex.pss.mediaserver.watermark;

import java.io.Serializable;

/**
 * The values a watermark's text can show for one viewing or export: the user, the date and time
 * (already formatted for display) and the signature of the export job or viewing.
 */
public class WatermarkContext implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String username;
    public final String date;
    public final String time;
    public final String signature;

    public WatermarkContext(String username, String date, String time, String signature) {
        this.username = username;
        this.date = date;
        this.time = time;
        this.signature = signature;
    }

    /**
     * A context with every value empty, for when nothing is known about the viewer.
     */
    public static WatermarkContext createDefault() {
        return new WatermarkContext("", "", "", "");
    }

    @Override
    public String toString() {
        return "WatermarkContext{" + username + ", " + date + " " + time + ", " + signature + "}";
    }
}
