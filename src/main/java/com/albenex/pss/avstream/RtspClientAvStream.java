/*
 * Runs one RTSP session at a time as a chain of asynchronous callbacks: connect creates a
 * Connection and sends DESCRIBE; the description yields video and audio metadata with their
 * depacketizers; SETUP then runs for each medium in order; PLAY starts the flow. The base class
 * drives connect, stopIfRequired and receiveTimeout. The state they share is the connection field
 * under mutex: each callback checks that its Connection is still current, so late replies and
 * frames from a replaced or failed session are dropped. failed clears that field first, so a
 * session's failure is handled once, then stops it, publishes the error and calls handleOffline.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.avstream.timing.RtcAlignedTimestampConditioner;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.manager.webserver.rtsp.NettyRtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizerListener;
import com.albenex.pss.manager.webserver.rtsp.RtpSocket;
import com.albenex.pss.manager.webserver.rtsp.RtspClient;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stream read from an RTSP camera with the RTSP client: DESCRIBE, SETUP of the video and audio
 * streams it can receive, PLAY, and the RTP packets (interleaved in the RTSP connection, or over
 * UDP) rebuilt into frames and handed to the receivers. A failure ends the stream, is reported as
 * its error to the listeners, and the camera is asked again after a delay while the stream is
 * wanted.
 */
public class RtspClientAvStream extends BaseSourceAvStream {
	private static final Log LOG = Log.makeLog();

	/** First local port tried for the UDP sockets. */
	private static final int FIRST_UDP_PORT = 14000;

	private final EventLoopGroup group;
	private final URI uri;
	/**
	 * Copy-on-write, so errorChanged can iterate while another thread adds a listener.
	 */
	private final List<AvErrorListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Handed to the UDP socket factory; it stays 0 unless set.
	 */
	private int maxUdpPacketSize;
	/**
	 * Read at every setup step and SETUP reply rather than captured per connection.
	 */
	private boolean interleave = true;
	private boolean connectUdp;

	/** The connection to the camera, null while there is none. */
	private Connection connection;
	/**
	 * Once set by close, connect does nothing from then on; nothing clears it.
	 */
	private boolean closed;

	public RtspClientAvStream(EventLoopGroup group, CodecManager codecManager, URI uri, String name) {
		super(group, codecManager, name, null);
		this.group = group;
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
		synchronized (mutex) {
			// Available only after PLAY succeeded on the current connection.
			return connection != null && connection.playing;
		}
	}

	@Override
	protected void connect() {
		Connection c;
		synchronized (mutex) {
			// Stops a second session while one exists, and any session after close.
			if (connection != null || closed) {
				return;
			}
			// Assigned under the lock before any request is sent, so this client's callbacks find
			// it current.
			c = connection = new Connection();
		}
		LOG.info("%s: connecting to %s (%s)", name, uri, interleave ? "tcp" : connectUdp ? "udp-connect" : "udp");
		c.client.start();
		// The rest of the chain runs from described.
		c.client.describe(c::described);
	}

	@Override
	protected void stopIfRequired() {
		if (!shouldConnect()) {
			disconnect();
		}
	}

	@Override
	protected void receiveTimeout(int secsElapsed) {
		Connection c;
		synchronized (mutex) {
			c = connection;
		}
		if (c != null) {
			// Silence counts as a failure of the current session; failed checks again whether it
			// is still current.
			c.failed("no frames from " + uri + " for " + secsElapsed + " s");
		}
	}

	@Override
	public void close() {
		synchronized (mutex) {
			closed = true;
		}
		disconnect();
	}

	/** Ends the session with the camera; a normal end of the stream for the receivers. */
	private void disconnect() {
		Connection c;
		synchronized (mutex) {
			c = connection;
			// Detached under the lock, so a concurrent failed on the same Connection returns early
			// and a deliberate disconnect reports no error.
			connection = null;
		}
		if (c != null) {
			stopHeartbeatTimer();
			c.stop(true);
			// Receivers hear that the stream is gone only if PLAY had succeeded for them.
			if (c.playing) {
				reportStreamGone(null);
			}
		}
	}

	private void errorChanged(String error) {
		// Listeners hear only of real changes: null then null, or "x" then "x", notifies nobody.
		boolean changed = error == null ? getError() != null : !error.equals(getError());
		setError(error);
		if (changed) {
			for (AvErrorListener l : listeners) {
				l.errorNotification();
			}
		}
	}

	/**
	 * One RTSP session with the camera; its callbacks do nothing once it is no longer the stream's
	 * connection.
	 */
	private class Connection {
		final InetSocketAddress address;
		final RtspClient client;
		final List<RtpSocket> sockets = new ArrayList<>();
		final Map<Integer, RtpDepacketizer> channels = new HashMap<>();
		final List<SdpMedia> media = new ArrayList<>();
		final List<RtpDepacketizer> depacketizers = new ArrayList<>();
		String sessionId;
		volatile boolean playing;

		Connection() {
			String path = uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
			address = new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort());
			client = new RtspClient(group, address, path, path,
				() -> failed("connection to " + uri + " closed"));
			client.setAuth(auth);
			client.setInterleavedReceiver((channel, packet) -> {
				// The map is filled by SETUP replies; packets on other channels, such as the RTCP
				// channels, are dropped.
				RtpDepacketizer d = channels.get(channel);
				if (d != null) {
					d.receiveRtpPacket(packet);
				}
			});
		}

		boolean isCurrent() {
			synchronized (mutex) {
				return connection == this;
			}
		}

		void described(String sdp, AvStreamError error) {
			if (error != null || sdp == null || sdp.isEmpty()) {
				failed("DESCRIBE of " + uri + " failed: " + (error != null ? error : "no session description"));
				return;
			}
			SessionDescription sd = SessionDescription.fromString(sdp);
			// A new group per description, shared by the video and audio conditioners created
			// below.
			tscondGroup = new StreamGroupTimestampConditioner();
			synchronized (mutex) {
				// Cleared first, so a medium missing from this description does not keep its old
				// metadata.
				videoMeta = null;
				audioMeta = null;
				SdpMedia video = sd.getMedia("video");
				// No metadata means the medium cannot be received, and it is not added.
				RtspVideoStreamMetadata v = video == null ? null : video.toVideoStreamMetadata(dar);
				if (v != null) {
					videoMeta = v;
					add(video, v.createDepacketizer(RtcAlignedTimestampConditioner.create(name + " video", tscondGroup, v.clock,
						(int) latency.videoInitialLatency.toMillis(), (int) latency.videoRunningLatency.toMillis(), false)), true);
				}
				SdpMedia audio = sd.getMedia("audio");
				RtspAudioStreamMetadata a = audio == null ? null : audio.toAudioStreamMetadata();
				if (a != null) {
					audioMeta = a;
					add(audio, a.createDepacketizer(RtcAlignedTimestampConditioner.create(name + " audio", tscondGroup, a.clock,
						(int) latency.audioInitialLatency.toMillis(), (int) latency.audioRunningLatency.toMillis(), true)), false);
				}
			}
			if (media.isEmpty()) {
				failed(uri + " has no video or audio stream that can be received: " + sdp);
				return;
			}
			setup(0);
		}

		private void add(SdpMedia m, RtpDepacketizer d, boolean video) {
			d.setListener(new RtpDepacketizerListener() {
				@Override
				public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
					// Frames before PLAY's reply or from a stale session are released here, as
					// nothing takes them on.
					if (!playing || !isCurrent()) {
						meta.release();
					} else if (video) {
						outputVideoFrame(meta, frame, false);
					} else {
						outputAudioFrame(meta, frame);
					}
				}

				@Override
				public void metadataUpdated(VideoStreamMetadata vsm, AudioStreamMetadata asm) {
					if (vsm == null || !isCurrent()) {
						return;
					}
					synchronized (mutex) {
						// Keeps the existing clock rate with the updated stream properties.
						videoMeta = new RtspVideoStreamMetadata(vsm, videoMeta.clock, null);
					}
					// Before PLAY the new metadata goes out with play's own outputMeta.
					if (playing) {
						outputMeta();
					}
				}

				@Override
				public void streamSyncLost(String message) {
					LOG.info("%s: %s", name, message);
				}
			});
			media.add(m);
			depacketizers.add(d);
		}

		/** Sets up the streams from index i on, one after another, then plays them. */
		void setup(int i) {
			if (i == media.size()) {
				play();
				return;
			}
			if (interleave) {
				// Asks for channels 2i and 2i+1: medium 0 gets 0 and 1, medium 1 gets 2 and 3.
				setup(i, new RtspTransportScheme().interleaved(2 * i, 2 * i + 1), null, null);
				return;
			}
			NettyRtpSocketFactory factory = new NettyRtpSocketFactory(group, maxUdpPacketSize);
			// Both sockets start their search at FIRST_UDP_PORT; the RTP one feeds medium i's
			// depacketizer, the RTCP one has no receiver.
			RtpSocket rtp = factory.createClientSocket(depacketizers.get(i), FIRST_UDP_PORT);
			RtpSocket rtcp = factory.createClientSocket(null, FIRST_UDP_PORT);
			// Locked on the Connection because stop may close and clear the sockets from another
			// thread.
			synchronized (this) {
				sockets.add(rtp);
				sockets.add(rtcp);
			}
			// Ports arrive asynchronously; a negative port means none was bound.
			rtp.getPortAsync(rtpPort -> rtcp.getPortAsync(rtcpPort -> {
				if (rtpPort < 0 || rtcpPort < 0) {
					failed("no UDP port for " + uri);
				} else {
					setup(i, new RtspTransportScheme().clientRtpPort(rtpPort).clientRtcpPort(rtcpPort), rtp, rtcp);
				}
			}));
		}

		private void setup(int i, RtspTransportScheme asked, RtpSocket rtp, RtpSocket rtcp) {
			// sessionId is null for the first SETUP; later ones reuse the camera's id so every
			// medium joins one session.
			client.setup(media.get(i).controlName, asked, sessionId, (session, transport, error) -> {
				if (error != null || session == null || transport == null) {
					failed("SETUP of " + media.get(i).type + " of " + uri + " failed: " + (error != null ? error : "no session"));
					return;
				}
				sessionId = session;
				if (interleave) {
					// The channel the camera answered wins over the one asked for.
					channels.put(transport.getInterleavedRtp() != null ? transport.getInterleavedRtp() : 2 * i, depacketizers.get(i));
				} else if (connectUdp && transport.getServerRtpPort() != null) {
					rtp.connect(address.getAddress(), transport.getServerRtpPort());
					if (transport.getServerRtcpPort() != null) {
						rtcp.connect(address.getAddress(), transport.getServerRtcpPort());
					}
				}
				// The next SETUP goes out only after this reply, so requests never overlap.
				setup(i + 1);
			});
		}

		void play() {
			// Plays from NPT 0 with no end.
			client.play(sessionId, RtspRange.NPT(0.0, null).toString(), (rtpInfo, error) -> {
				if (error != null) {
					failed("PLAY of " + uri + " failed: " + error);
					return;
				}
				// A reply arriving after a disconnect or replacement changes nothing.
				if (!isCurrent()) {
					return;
				}
				LOG.info("%s: playing %s", name, uri);
				// Set before the metadata goes out, so frames arriving from now on are forwarded.
				playing = true;
				errorChanged(null);
				outputMeta();
				startHeartbeatTimer();
			});
		}

		/** The session failed: it is ended, reported, and tried again after a delay. */
		void failed(String error) {
			synchronized (mutex) {
				// Only the first failure of the current session is handled.
				if (connection != this) {
					return;
				}
				connection = null;
			}
			LOG.warn("%s: %s", name, error);
			stopHeartbeatTimer();
			// No TEARDOWN, as the session is taken to be broken.
			stop(false);
			errorChanged(error);
			reportStreamGone(error);
			handleOffline(false);
		}

		/** Closes the client and sockets, ending the session first when asked and it has one. */
		void stop(boolean teardown) {
			if (teardown && sessionId != null) {
				// The client stops once the TEARDOWN reply comes, whatever its error.
				client.teardown(sessionId, error -> client.stop());
			} else {
				client.stop();
			}
			synchronized (this) {
				for (RtpSocket s : sockets) {
					s.close();
				}
				sockets.clear();
			}
		}
	}
}
