package com.albenex.pss.manager.logic.device;

import java.util.function.Consumer;

/**
 * Something that can ask a device to stream over WebRTC: start a session (the device then makes
 * its offer), send the answer to its offer, and stop. Each result consumer gets exactly one result.
 * The agent command types are WEB_RTC_INITIATE, WEB_RTC_SDP_ANSWER and WEB_RTC_STOP; the answer
 * is carried as plain SDP text.
 */
public interface WebRtcStreamInitiator {
	/**
	 * @param camera the camera to stream, or null for the device's default
	 * @param mic    the microphone to stream, or null for the device's default
	 */
	void initiate(String camera, String mic, Consumer<ExternalAgentCommand.Result> resultConsumer);

	void sendSdpAnswer(String sdp, Consumer<ExternalAgentCommand.Result> resultConsumer);

	void stop(Consumer<ExternalAgentCommand.Result> resultConsumer);
}
