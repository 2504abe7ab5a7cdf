package com.albenex.pss.manager.logic.device.stream;

/**
 * Held by the one stream that is talking into a back channel group; releasing it (more than once
 * is harmless) stops that stream and lets another attach.
 */
@FunctionalInterface
public interface AvStreamGroupTalkToken {
	void release();
}
