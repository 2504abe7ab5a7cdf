package com.albenex.pss.avstream;

/**
 * Told when the connection error of a stream changes; the listener reads the error through
 * {@link ManagedAvStream#getError()}.
 */
public interface AvErrorListener {

	void errorNotification();
}
