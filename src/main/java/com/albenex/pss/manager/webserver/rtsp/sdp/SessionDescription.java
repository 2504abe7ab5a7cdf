/*
 * Holds a session name, an ordered list of media sections and a range, and turns between this
 * model and SDP text. fromString reads incoming text into sections, and toString writes the fixed
 * session lines, the range and then each section in the order it was added.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

import java.util.ArrayList;
import java.util.List;

/**
 * A session description (RFC 4566) as RTSP DESCRIBE carries it: a name and the media sections.
 */
public class SessionDescription {
    private final String name;
    private final List<SdpMedia> media = new ArrayList<>();
    /**
     * Defaults to an open-ended range from now; setting it to null drops the a=range line from the
     * output.
     */
    private String range = "npt=now-";

    public SessionDescription(String name) {
        this.name = name;
    }

    public void addMedia(SdpMedia m) {
        media.add(m);
    }

    public List<SdpMedia> getMedia() {
        return media;
    }

    /** The first section of the type ("video", "audio"), or null. */
    public SdpMedia getMedia(String type) {
        for (SdpMedia m : media) {
            if (m.type.equals(type)) {
                return m;
            }
        }
        return null;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /** Reads the media sections of a description; session lines other than the name are passed over. */
    public static SessionDescription fromString(String sdp) {
        SessionDescription sd = null;
        String sessionName = "";
        SdpMedia current = null;
        // Accepts both CRLF and LF line ends; a trimmed line is used only if its second character
        // is '='.
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            String value = line.substring(2);
            switch (line.charAt(0)) {
                case 's':
                    sessionName = value;
                    break;
                case 'm': {
                    // The description is created at the first media line, so an s= line that comes
                    // after it no longer changes the name.
                    if (sd == null) {
                        sd = new SessionDescription(sessionName);
                    }
                    String[] bits = value.split(" ");
                    int pt = -1;
                    try {
                        // The payload type is the fourth token, e.g. "video 0 RTP/AVP 96" gives
                        // 96; it stays -1 when that token is missing or not a number.
                        pt = bits.length > 3 ? Integer.parseInt(bits[3]) : -1;
                    } catch (NumberFormatException e) {
                        // a format that is not an RTP payload type
                    }
                    current = new SdpMedia(bits[0], pt);
                    sd.addMedia(current);
                    break;
                }
                case 'a':
                    if (current == null) {
                        // A session-level range is kept only when it appears before any media
                        // line; other session attributes are skipped.
                        if (value.startsWith("range:") && sd == null) {
                            sd = new SessionDescription(sessionName);
                            sd.range = value.substring(6);
                        }
                    } else if (value.startsWith("rtpmap:")) {
                        // Drops the leading payload number, e.g. "96 H264/90000" becomes
                        // "H264/90000".
                        current.rtpmap = afterPayloadType(value.substring(7));
                    } else if (value.startsWith("fmtp:")) {
                        current.fmtp = afterPayloadType(value.substring(5));
                    } else if (value.startsWith("control:")) {
                        current.controlName = value.substring(8).trim();
                    }
                    break;
                default:
            }
        }
        // Text with neither media nor a range still yields an empty description with the last name
        // seen.
        return sd == null ? new SessionDescription(sessionName) : sd;
    }

    private static String afterPayloadType(String value) {
        int space = value.indexOf(' ');
        // A value with no space gives an empty string, not null.
        return space < 0 ? "" : value.substring(space + 1).trim();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        // The origin's session id is the current time in milliseconds, so each call can produce a
        // different o= line.
        sb.append("o=- ").append(System.currentTimeMillis()).append(" 1 IN IP4 0.0.0.0\r\n");
        sb.append("s=").append(name).append("\r\n");
        sb.append("c=IN IP4 0.0.0.0\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=control:*\r\n");
        if (range != null) {
            sb.append("a=range:").append(range).append("\r\n");
        }
        for (SdpMedia m : media) {
            sb.append(m);
        }
        return sb.toString();
    }
}
