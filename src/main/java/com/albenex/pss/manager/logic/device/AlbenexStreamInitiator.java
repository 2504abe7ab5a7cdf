package com.albenex.pss.manager.logic.device;

import java.util.function.Consumer;

/**
 * Something that can ask a device to start streaming to the server: the device connects its
 * stream to the given URL. The result consumer gets exactly one result.
 */
public interface AlbenexStreamInitiator {
	/**
	 * @param camera the camera to stream, or null for the device's default
	 * @param mic    the microphone to stream, or null for the device's default
	 */
	void initiateStream(String url, int timeoutSecs, String camera, String mic, Consumer<ExternalAgentCommand.Result> resultConsumer);

	/** Starts a stream from the device's default camera and microphone. */
	default void initiateStream(String url, int timeoutSecs, Consumer<ExternalAgentCommand.Result> resultConsumer) {
		initiateStream(url, timeoutSecs, null, null, resultConsumer);
	}
}
