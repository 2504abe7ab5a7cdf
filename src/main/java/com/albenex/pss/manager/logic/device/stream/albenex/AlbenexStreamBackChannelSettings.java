package com.albenex.pss.manager.logic.device.stream.albenex;

/**
 * How audio is sent back to a device over its stream: how many samples are gathered before a
 * frame is sent, and whether automatic gain control applies, with its largest gain.
 */
public record AlbenexStreamBackChannelSettings(int txSampleThreshold, boolean agcEnabled, double maxGain) {
}
