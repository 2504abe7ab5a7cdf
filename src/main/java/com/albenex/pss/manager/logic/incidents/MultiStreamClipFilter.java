package com.albenex.pss.manager.logic.incidents;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chooses the video streams of a multi-file video that get a clip of their own in an automatic
 * incident, from the setting vehicle.incident.default.video.streams: a comma-separated list of
 * stream labels, where '*' stands for any run of characters (the default "*" takes every stream).
 * The code shows no finer rule, so matching is the plainest: whole label, ignoring case.
 */
public class MultiStreamClipFilter {
    private final List<Pattern> patterns = new ArrayList<>();

    public MultiStreamClipFilter(String streams) {
        if (streams == null) {
            return;
        }
        for (String part : streams.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            StringBuilder regex = new StringBuilder();
            String[] literals = p.split("\\*", -1);
            for (int i = 0; i < literals.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(literals[i]));
            }
            patterns.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        }
    }

    /** True if the stream label is one of those chosen; a stream without a label counts as "". */
    public boolean matches(String label) {
        String l = label == null ? "" : label;
        for (Pattern p : patterns) {
            if (p.matcher(l).matches()) {
                return true;
            }
        }
        return false;
    }
}
