package com.albenex.pss.avstream;

import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.manager.model.VideoDar;

/**
 * A stream whose connection to its source is managed by the server: started, configured, told
 * whether the source (a camera) is powered, and closed.
 */
public interface ManagedAvStream extends AvStream {

	/**
	 * Whether the source is powered: OFF means it cannot be reached and must not be connected to,
	 * MAYBE_ON that it may be coming up.
	 */
	enum PowerMode {
		ON,
		MAYBE_ON,
		OFF
	}

	void start();

	void close();

	/**
	 * @param keepConnected stay connected with no receivers attached
	 * @param audio         want audio (null leaves the setting as it is)
	 * @param video         want video (null leaves the setting as it is)
	 * @param latency       buffering of the source, or null for its default
	 */
	void setParameters(boolean keepConnected, Boolean audio, Boolean video, StreamLatencyParams latency);

	void setAuth(LocalVideoInputAuth auth);

	/**
	 * The display aspect ratio to give the video, or null for the source's own.
	 */
	void setDar(VideoDar dar);

	void setPassthroughCertified(boolean passthroughCertified);

	void setPowerMode(PowerMode powerMode);

	/**
	 * Mutes audio channels of the stream: bit n set mutes channel n; null or 0 mutes none.
	 */
	void setMuteMask(Integer muteMask);

	/**
	 * The stream's current connection error, or null while it has none.
	 */
	String getError();
}
