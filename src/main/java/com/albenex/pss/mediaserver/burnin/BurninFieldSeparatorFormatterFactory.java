package com.albenex.pss.mediaserver.burnin;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

/**
 * Gives the separator formatter for the fields of a timecode track element. Every element uses the
 * same rule: a shown field keeps its separator unless its value is empty; a hidden field leaves
 * nothing, so no doubled separators remain.
 */
public class BurninFieldSeparatorFormatterFactory {

    private static final BurninFieldSeparatorFormatter DEFAULT = new BurninFieldSeparatorFormatter() {
        @Override
        public String formatMapped(String value, String separator) {
            // An empty field shows nothing, so its separator goes too.
            return separator == null || value == null || value.isEmpty() ? "" : separator;
        }

        @Override
        public String formatUnmapped(String separator) {
            return "";
        }
    };

    public BurninFieldSeparatorFormatter create(TimecodeTrackElementType element) {
        return DEFAULT;
    }
}
