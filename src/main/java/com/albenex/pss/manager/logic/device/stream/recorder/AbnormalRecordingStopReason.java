package com.albenex.pss.manager.logic.device.stream.recorder;

/**
 * Why a live stream recording stopped before it was asked to.
 */
public enum AbnormalRecordingStopReason {
	ERROR,
	OUT_OF_SPACE
}
