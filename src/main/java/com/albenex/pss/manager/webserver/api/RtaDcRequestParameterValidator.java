package com.albenex.pss.manager.webserver.api;

import java.util.regex.Matcher;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.StringUtil;

/**
 * Checks the version parameters a dock controller sends with its RTA (BAS agent) requests: its
 * firmware must be at least the oldest the server supports (rta.min.supported.dc.version), and
 * the oldest server version it needs (dcMinRtaVersion) must not be newer than this server's
 * (video.manager.version). Versions are compared by their dotted numbers ("4.10.2" is after
 * "4.9"). An apiVersion, when sent, must be a dotted number; dcMinRtaVersion and apiVersion may
 * be left out.
 */
public class RtaDcRequestParameterValidator {

    private final InitSettings initSettings;

    public RtaDcRequestParameterValidator(InitSettings initSettings) {
        this.initSettings = initSettings;
    }

    public boolean validRtaRequestParams(String dcVersion, String dcMinRtaVersion, String apiVersion) {
        int[] dc = parse(dcVersion);
        int[] minDc = parse(initSettings.getMinDCVersionSupportedByRta());
        if (dc == null || (minDc != null && compare(dc, minDc) < 0)) {
            return false;
        }
        if (StringUtil.isNotEmpty(dcMinRtaVersion)) {
            int[] required = parse(dcMinRtaVersion);
            int[] ours = parse(initSettings.getVideoManagerVersion());
            if (required == null || (ours != null && compare(required, ours) > 0)) {
                return false;
            }
        }
        return StringUtil.isEmpty(apiVersion) || parse(apiVersion) != null;
    }

    /** The dotted numbers at the start of the version, or null when there are none. */
    static int[] parse(String version) {
        if (StringUtil.isEmpty(version)) {
            return null;
        }
        Matcher m = Version.VERSION_REGEX.matcher(version.trim());
        if (!m.lookingAt()) {
            return null;
        }
        String[] parts = m.group(1).split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }

    /** Compares dotted numbers part by part; missing parts count as 0. */
    static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
