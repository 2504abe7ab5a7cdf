package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The timecode track a device stores with its recordings, in its extended form (storedTimecodeTrackEx of PssxAvSettingsAdto): the track name and the elements it carries. The server sets none of it yet, so it is left out of what is sent; the fields follow when the server fills them. Sent only when a profile sets it.
 */
public class PssxTimecodeTrackConfig {
}
