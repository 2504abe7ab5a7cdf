package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.ArrayList;

/**
 * Tidies a timecode track layout received by replication before it is stored in settings.
 * Elements without a type (for example of a kind this server does not know) are dropped, options
 * that do not belong to an element's type are cleared, and operator character limits are kept
 * within 0..99. A null layout stays null.
 */
public final class TimecodeTrackMetadata {
    private static final int MAX_OPERATOR_CHARS = 99;

    private TimecodeTrackMetadata() {
    }

    /** Returns a cleaned copy; the given layout is not changed. */
    public static TimecodeTrackConfigAdto cleanup(TimecodeTrackConfigAdto config) {
        if (config == null) {
            return null;
        }
        TimecodeTrackConfigAdto result = new TimecodeTrackConfigAdto();
        result.elements = new ArrayList<>();
        if (config.elements == null) {
            return result;
        }
        for (TimecodeTrackConfigAdto.TimecodeTrackElementAdto element : config.elements) {
            if (element == null || element.type == null) {
                continue;
            }
            TimecodeTrackConfigAdto.TimecodeTrackElementAdto copy = new TimecodeTrackConfigAdto.TimecodeTrackElementAdto(element.type);
            if (element.type == TimecodeTrackElementType.OPERATOR) {
                copy.operatorMinChars = clampChars(element.operatorMinChars);
                copy.operatorMaxChars = clampChars(element.operatorMaxChars);
            } else if (element.type == TimecodeTrackElementType.TIME_DATE) {
                copy.timeDateDateFormat = element.timeDateDateFormat;
                copy.timeDateYearFormat = element.timeDateYearFormat;
                copy.timeDateClock = element.timeDateClock;
                copy.timeDateZoneDisplay = element.timeDateZoneDisplay;
                copy.timeDateZone = element.timeDateZone;
            }
            result.elements.add(copy);
        }
        return result;
    }

    private static Integer clampChars(Integer chars) {
        if (chars == null) {
            return null;
        }
        return Math.max(0, Math.min(MAX_OPERATOR_CHARS, chars));
    }
}
