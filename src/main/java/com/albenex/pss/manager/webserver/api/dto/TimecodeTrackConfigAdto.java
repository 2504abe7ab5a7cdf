package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Web API JSON for the layout of the timecode track that devices burn into their footage: its
 * elements in order, each with the options of its type.
 */
@EqualsAndHashCode
public class TimecodeTrackConfigAdto implements Serializable {

    /** Order of day, month and year in the date. */
    public enum TimecodeTrackDateFormat {
        DMY
    }

    /** How the year is written. */
    public enum TimecodeTrackYearFormat {
        YYYY
    }

    /** 12- or 24-hour clock. */
    public enum TimecodeTrackClockDisplay {
        TWENTY_FOUR
    }

    /** How the time zone is shown. */
    public enum TimecodeTrackTimezoneDisplay {
        NAME
    }

    /** Which time zone the time is given in. */
    public enum TimecodeTrackTimezone {
        LOCAL
    }

    /** One element of the track. */
    @EqualsAndHashCode
    public static class TimecodeTrackElementAdto implements Serializable {
        public TimecodeTrackElementType type;
        /** For OPERATOR: fewest and most characters of the operator name shown. */
        public Integer operatorMinChars;
        public Integer operatorMaxChars;
        /** For TIME_DATE: how the time and date are written. */
        public TimecodeTrackDateFormat timeDateDateFormat;
        public TimecodeTrackYearFormat timeDateYearFormat;
        public TimecodeTrackClockDisplay timeDateClock;
        public TimecodeTrackTimezoneDisplay timeDateZoneDisplay;
        public TimecodeTrackTimezone timeDateZone;

        public TimecodeTrackElementAdto() {
        }

        public TimecodeTrackElementAdto(TimecodeTrackElementType type) {
            this.type = type;
        }
    }

    public List<TimecodeTrackElementAdto> elements = new ArrayList<>();

    public TimecodeTrackConfigAdto() {
    }
}
