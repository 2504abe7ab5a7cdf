package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;

/**
 * Stores the timecode track settings ({@link TimecodeTrackConfigAdto}) as JSON in one column.
 */
public class TimecodeTrackConfigUserType extends JsonUserType<TimecodeTrackConfigAdto> {

    public TimecodeTrackConfigUserType() {
        super(TimecodeTrackConfigAdto.class);
    }
}
