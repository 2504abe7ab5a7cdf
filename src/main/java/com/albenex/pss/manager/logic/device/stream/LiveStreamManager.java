package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.avstream.SimpleLiveViewAvStream;
import com.albenex.pss.avstream.StaticImageAvStream;
import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamInitiatingAvStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The live streams of the devices: one stream per device, started on demand by asking the
 * device (through its agent) to connect its stream to this server, and stopped when idle; the
 * device's camera and microphone selection (DeviceAvStreamController) and audio back channel
 * (AvStreamBackChannelGroup); operator streams (the device assigned to a user); and "blue screen"
 * streams that show a message instead of video.
 * <p>
 * A blue screen is white text on blue, 640x360.
 */
public class LiveStreamManager {
	private static final Log LOG = Log.makeLog();

	static final String ALBENEX_STREAM_URL = "/liveView/albenex-stream/";
	private static final long KILL_IF_IDLE_MS = 30_000;
	private static final int BLUE_SCREEN_FRAME_INTERVAL_MS = 500;
	private static final int BLUE_SCREEN_WIDTH = 640;
	private static final int BLUE_SCREEN_HEIGHT = 360;

	private final Logic logic;
	private final PssServerListenerSet listeners;
	private final EventLoopGroup executor = new DefaultEventLoopGroup(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
	private final AlbenexStreamRegistrationManager registrationManager = new AlbenexStreamRegistrationManager(ALBENEX_STREAM_URL);
	private final Map<String, DeviceStreams> deviceStreams = new HashMap<>();
	private final Map<UiBundle.Key, AvStream> blueScreens = new EnumMap<>(UiBundle.Key.class);
	private volatile CodecManager codecManager;
	private boolean shutdown;

	public LiveStreamManager(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.listeners = listeners;
	}

	/** Takes the codec manager, which is only ready once the logic has set it up. */
	public void initCodecs() {
		codecManager = logic.getCodecManager();
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	/** The device's stream, whose device and operator decide who may see it. */
	private final class DeviceSource extends AvStreamSwitch implements AvStreamWithDeviceAndOperator {
		private final DeviceController dc;

		DeviceSource(DeviceController dc) {
			super("device " + dc.getDid());
			this.dc = dc;
		}

		@Override
		public DeviceController getDevice() {
			return dc;
		}

		@Override
		public PssUserOrGroup getOperator() {
			return dc.getAssignedOperator();
		}
	}

	/** Everything kept for one device. */
	private final class DeviceStreams {
		final DeviceController dc;
		final DeviceAvStreamController controls;
		final AvStreamBackChannelGroup backChannel;
		final DeviceSource source;
		AlbenexStreamInitiatingAvStream stream;

		DeviceStreams(DeviceController dc) {
			this.dc = dc;
			this.controls = new DeviceAvStreamController(dc, listeners, this::selectionChanged);
			this.backChannel = new AvStreamBackChannelGroup(dc.getDid());
			this.source = new DeviceSource(dc);
			replaceStream();
		}

		/** Caller holds the manager. A new stream asks for the current selection. */
		void replaceStream() {
			AlbenexStreamInitiatingAvStream old = stream;
			stream = AlbenexStreamInitiatingAvStream.create(executor, codecManager, "device " + dc.getDid(), registrationManager,
					logic.getInitSettings().getStreamBackChannelSettings(), controls.getSelectedMicName(),
					controls.getSelectedCameraName(), KILL_IF_IDLE_MS);
			refreshInitiator();
			source.setSource(stream);
			backChannel.setTarget(stream);
			if (old != null) {
				old.close();
			}
		}

		void refreshInitiator() {
			stream.setInitiator(dc.getAlbenexStreamInitiator());
		}

		void selectionChanged() {
			synchronized (LiveStreamManager.this) {
				if (!shutdown) {
					replaceStream();
				}
			}
		}

		void close() {
			backChannel.setTarget(null);
			source.setSource(null);
			stream.close();
		}
	}

	private synchronized DeviceStreams getDeviceStreams(String did) {
		if (shutdown || did == null) {
			return null;
		}
		DeviceController dc = logic.deviceLogic().findDeviceController(did);
		if (dc == null) {
			return null;
		}
		DeviceStreams streams = deviceStreams.get(did);
		if (streams == null || streams.dc != dc) {
			if (streams != null) {
				streams.close();
			}
			streams = new DeviceStreams(dc);
			deviceStreams.put(did, streams);
		} else {
			// the agent may have connected (or reconnected) since the stream was made
			streams.refreshInitiator();
		}
		return streams;
	}

	/** The selection controls of the device, or null for an unknown device. */
	public DeviceAvStreamController getDeviceStreamController(String did) {
		DeviceStreams s = getDeviceStreams(did);
		return s == null ? null : s.controls;
	}

	public AvStreamBackChannelGroup getDeviceBackChannelStreamGroup(String did) {
		DeviceStreams s = getDeviceStreams(did);
		return s == null ? null : s.backChannel;
	}

	/**
	 * The device's stream, or null for an unknown device or a viewer who may not see it. With no
	 * visit (the server's own use) there is no check.
	 */
	public AvStream getDeviceStream(String did, UserPermissionProvider visit, StreamAllowedActions.StreamType type) {
		DeviceStreams s = getDeviceStreams(did);
		if (s == null) {
			return null;
		}
		if (visit != null && !new StreamAllowedActions(s.source, visit).canView(type == null ? StreamAllowedActions.StreamType.LIVEVIEW : type)) {
			LOG.info("Stream of %s not permitted", did);
			return null;
		}
		return s.source;
	}

	public LiveViewAvStream getDeviceLiveViewStream(String did, UserPermissionProvider visit, StreamAllowedActions.StreamType type) {
		AvStream stream = getDeviceStream(did, visit, type);
		return stream == null ? null : new SimpleLiveViewAvStream(stream);
	}

	/**
	 * The stream of the device assigned to the operator (the first one, if several), as the viewer
	 * may see it; a blue screen when none is assigned. The device is chosen when the stream is
	 * asked for.
	 */
	public AvStream getOperatorStream(long userId, UserPermissionProvider visit, StreamAllowedActions.StreamType type) {
		SecurableAvStreamSwitch sw = new SecurableAvStreamSwitch(this, "operator " + userId, visit, type);
		List<DeviceController> dcs = logic.deviceLogic().findControllersForOperator(userId);
		AvStream device = dcs.isEmpty() ? null : getDeviceStream(dcs.get(0).getDid(), null, type);
		sw.setSource(device != null ? device : getBlueScreen(UiBundle.Key.StreamOperatorNotAssigned));
		return sw;
	}

	/**
	 * Answers a device connecting its stream to the URL it was given: the web socket listener of the
	 * stream registered under the id, or null when there is none.
	 */
	public Object acceptAlbenexStream(String id) {
		if (!(registrationManager.get(id) instanceof AlbenexStreamPassiveAvStream stream)) {
			LOG.info("No stream registered for albenex stream id");
			return null;
		}
		return stream.getWebSocketListener();
	}

	/** A stream showing the message, made once per message. */
	public synchronized AvStream getBlueScreen(UiBundle.Key key) {
		AvStream s = blueScreens.get(key);
		if (s == null) {
			String text = Optional.ofNullable(logic.getServerBundle()).map(b -> b.getString(key)).orElse(key.name());
			byte[] jpeg = renderBlueScreen(text);
			StaticImageWithMetadata image = new StaticImageWithMetadata(StaticImageWithMetadata.getMetadataForJpeg(jpeg, null), jpeg);
			s = new StaticImageAvStream(executor, codecManager, "blue screen " + key, image, null, null, BLUE_SCREEN_FRAME_INTERVAL_MS,
					new AvStreamMetadata(true, SimpleTransformMatrix.IDENT));
			blueScreens.put(key, s);
		}
		return s;
	}

	private static byte[] renderBlueScreen(String text) {
		BufferedImage img = new BufferedImage(BLUE_SCREEN_WIDTH, BLUE_SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(new Color(0, 0, 170));
			g.fillRect(0, 0, BLUE_SCREEN_WIDTH, BLUE_SCREEN_HEIGHT);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
			FontMetrics fm = g.getFontMetrics();
			int x = Math.max(8, (BLUE_SCREEN_WIDTH - fm.stringWidth(text)) / 2);
			g.drawString(text, x, (BLUE_SCREEN_HEIGHT + fm.getAscent()) / 2);
		} finally {
			g.dispose();
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", bos);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot render blue screen", e);
		}
	}

	public void shutdown() {
		List<DeviceStreams> all;
		synchronized (this) {
			shutdown = true;
			all = List.copyOf(deviceStreams.values());
			deviceStreams.clear();
		}
		all.forEach(DeviceStreams::close);
		PssThreadUtil.shutdownGracefully(executor, 0, 5, TimeUnit.SECONDS);
	}
}
