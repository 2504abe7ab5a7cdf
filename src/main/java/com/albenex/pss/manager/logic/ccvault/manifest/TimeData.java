package com.albenex.pss.manager.logic.ccvault.manifest;

import java.time.Instant;

/**
 * A time in an upload manifest, with where it came from (such as "system"). The time is kept as
 * ISO-8601 text, since the manifest is written with a plain Gson.
 */
public class TimeData {
    public String time;
    public String source;

    public TimeData() {
    }

    public TimeData(Instant time, String source) {
        this.time = time == null ? null : time.toString();
        this.source = source;
    }
}
