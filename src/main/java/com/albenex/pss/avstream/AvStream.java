package com.albenex.pss.avstream;

/**
 * A live audio/video stream that receivers can attach to. Each receiver is wrapped in an
 * AvStreamReceiverWrapper, which carries its constraints and enforces the order of calls.
 */
public interface AvStream {

	void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper);

	void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper);
}
