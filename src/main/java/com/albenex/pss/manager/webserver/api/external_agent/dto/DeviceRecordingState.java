/*
 * Enumerates five device recording states, from stopped through audio-only, as bare constants with
 * no behaviour.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum DeviceRecordingState
{
    stopped,
    recording,
    prerecording,
    routine,
    audio_only,
}
