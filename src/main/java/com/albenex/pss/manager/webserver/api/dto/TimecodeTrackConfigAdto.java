package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class TimecodeTrackConfigAdto {
    public H3T.TimecodeTrackConfigAdto_elements elements;
    public TimecodeTrackConfigAdto() {
    }
}
