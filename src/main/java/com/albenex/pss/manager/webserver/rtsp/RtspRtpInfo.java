package com.albenex.pss.manager.webserver.rtsp;

import java.util.ArrayList;
import java.util.List;

/**
 * An RTP-Info header of a PLAY response (RFC 2326 section 12.33): for each stream its URL and the
 * sequence number and RTP timestamp of the first packet that will be sent.
 */
public class RtspRtpInfo {

    public static class Entry {
        public final String url;
        public final Integer seqNo;
        public final Long timestamp;

        Entry(String url, Integer seqNo, Long timestamp) {
            this.url = url;
            this.seqNo = seqNo;
            this.timestamp = timestamp;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * Reads a header such as "url=rtsp://cam/trackID=1;seq=9810;rtptime=3450012,url=...". A null
     * header gives no entries; a bad number leaves that value null.
     */
    public static RtspRtpInfo fromHeader(String header) {
        RtspRtpInfo info = new RtspRtpInfo();
        if (header == null) {
            return info;
        }
        // Entries are separated by commas; a comma inside a URL is not split when the next part
        // does not start a new "url=".
        List<String> parts = new ArrayList<>();
        for (String p : header.split(",")) {
            if (p.trim().startsWith("url=") || parts.isEmpty()) {
                parts.add(p);
            } else {
                parts.set(parts.size() - 1, parts.get(parts.size() - 1) + "," + p);
            }
        }
        for (String part : parts) {
            String url = null;
            Integer seq = null;
            Long rtptime = null;
            for (String param : part.split(";")) {
                String p = param.trim();
                int eq = p.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = p.substring(0, eq).trim();
                String value = p.substring(eq + 1).trim();
                try {
                    switch (name) {
                        case "url":
                            url = value;
                            break;
                        case "seq":
                            seq = Integer.valueOf(value);
                            break;
                        case "rtptime":
                            rtptime = Long.valueOf(value);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    // left null
                }
            }
            info.entries.add(new Entry(url, seq, rtptime));
        }
        return info;
    }

    /**
     * The entry whose URL ends with the given control name (such as "trackID=1"), or null.
     */
    public Entry findEntry(String controlName) {
        if (controlName == null) {
            return null;
        }
        for (Entry e : entries) {
            if (e.url != null && (e.url.equals(controlName) || e.url.endsWith("/" + controlName))) {
                return e;
            }
        }
        return null;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
