/*
 * Carries audio-video settings as public boxed fields, so any setting can be left null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class AvSettingsAdto {
    public Integer framesPerSecond;
    public Integer storedMaxHeight;
    public Boolean enhancedNightVision;
    public String storedTimecodeTrack;

    public Integer storedMinSeconds;
    public Integer storedMaxSeconds;
}
