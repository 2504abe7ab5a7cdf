package com.albenex.pss.avstream;

import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the stream read from an RTSP camera: the camera client is not part of this build,
 * so the stream keeps its transport settings, never becomes available, and on each connect
 * attempt reports that the camera cannot be reached as its error and ends the stream.
 */
public class RtspClientAvStream extends BaseSourceAvStream {
	private static final Log LOG = Log.makeLog();

	private final URI uri;
	private final List<AvErrorListener> listeners = new CopyOnWriteArrayList<>();
	private int maxUdpPacketSize;
	private boolean interleave = true;
	private boolean connectUdp;

	public RtspClientAvStream(ScheduledExecutorService executor, CodecManager codecManager, URI uri, String name) {
		super(executor, codecManager, name, null);
		this.uri = uri;
	}

	public void addListener(AvErrorListener listener) {
		listeners.add(listener);
	}

	public void setMaxUdpPacketSize(int maxUdpPacketSize) {
		this.maxUdpPacketSize = maxUdpPacketSize;
	}

	/**
	 * true carries RTP inside the RTSP TCP connection, false over UDP.
	 */
	public void setInterleave(boolean interleave) {
		this.interleave = interleave;
	}

	/**
	 * For UDP, whether the sockets are connected to the camera's ports.
	 */
	public void setConnectUdp(boolean connectUdp) {
		this.connectUdp = connectUdp;
	}

	@Override
	protected boolean isStreamAvailable() {
		return false;
	}

	@Override
	protected void connect() {
		String error = "No RTSP camera client available for " + uri;
		LOG.warn("%s: %s (%s, max UDP packet %s)", name, error, interleave ? "tcp" : connectUdp ? "udp-connect" : "udp", maxUdpPacketSize);
		boolean changed = !error.equals(getError());
		setError(error);
		if (changed) {
			for (AvErrorListener l : listeners) {
				l.errorNotification();
			}
		}
		reportStreamGone(error);
	}

	@Override
	protected void stopIfRequired() {
	}

	@Override
	protected void receiveTimeout(int secsElapsed) {
	}

	@Override
	public void close() {
	}
}
