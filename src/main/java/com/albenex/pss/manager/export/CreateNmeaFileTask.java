/*
 * Reads the subclass's fixes in a read-only context that is closed before any writing. Then it
 * writes one $GPRMC sentence per fix, with CRLF line ends, to an ASCII file, skipping entries
 * without a fix or timestamp. The size estimate and progress weight are fixed, not derived from
 * the track.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Writes the GPS track of a clip or video as an NMEA 0183 file: one $GPRMC sentence per location
 * fix (UTC time, position, speed in knots and course when known).
 */
public abstract class CreateNmeaFileTask extends ExportTask {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss.SSS", Locale.ROOT);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy", Locale.ROOT);

    private final ExportTempFile output;

    protected CreateNmeaFileTask(ExportTaskHelper helper, String description) {
        super(helper);
        this.output = new ExportTempFile(this, false, description, 16 * 1024, true);
        addProgressStep(description, 100, 200);
    }

    public ExportTempFile getOutput() {
        return output;
    }

    /** The fixes to write, in time order. */
    protected abstract List<GeoFixEntry> findFixes(PssHibernateThreadContext ctxt);

    /**
     * Latitude and longitude go out as degrees and decimal minutes with a hemisphere letter: -33.5
     * becomes 3330.0000,S (33 degrees, 0.5*60 = 30 minutes). Unknown speed or course leaves an
     * empty field so the field count stays the same. The checksum is the XOR of every character
     * between $ and *, written as two upper-case hex digits.
     */
    static String rmc(GeoFixEntry entry) {
        GeoFix fix = entry.getFix();
        // Time and date both come from this one UTC value, so a fix near midnight gets a matching
        // date.
        ZonedDateTime t = entry.getTimeStamp().toInstant().atZone(ZoneOffset.UTC);
        double lat = Math.abs(fix.getLat());
        double lng = Math.abs(fix.getLng());
        String body = String.format(Locale.ROOT, "GPRMC,%s,A,%02d%07.4f,%s,%03d%07.4f,%s,%s,%s,%s,,,A",
                TIME.format(t),
                (int) lat, (lat - (int) lat) * 60, fix.getLat() < 0 ? "S" : "N",
                (int) lng, (lng - (int) lng) * 60, fix.getLng() < 0 ? "W" : "E",
                fix.hasSpeed() ? String.format(Locale.ROOT, "%.1f", fix.getSpeedKnots()) : "",
                fix.hasBearing() ? String.format(Locale.ROOT, "%.1f", fix.getBearing()) : "",
                DATE.format(t));
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X", body, checksum);
    }

    @Override
    protected void doRun() throws Throwable {
        File file = output.getTargetFile("track", ".nmea");
        List<GeoFixEntry> fixes;
        try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext()) {
            fixes = findFixes(ctxt);
        }
        // US-ASCII matches the NMEA 0183 character set, and only ASCII is formatted into the
        // sentences.
        try (PrintWriter w = new PrintWriter(file, StandardCharsets.US_ASCII)) {
            for (GeoFixEntry e : fixes) {
                if (e.getFix() != null && e.getTimeStamp() != null) {
                    w.print(rmc(e));
                    w.print("\r\n");
                }
            }
        }
        advanceProgress();
    }
}
