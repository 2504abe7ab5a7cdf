package com.albenex.pss.manager.webserver.api.live;

/**
 * Flow control settings of live view web sockets: how many video and audio frames may be in
 * flight to the browser before sending pauses, and the audio level below which it resumes.
 */
public record LiveViewAvSettings(int videoWindowSize, int audioWindowSize, int audioLowerThreshold) {
}
