/*
 * Builds the platform and behaviour configuration for an IVR unit from channel and platform
 * settings, for subclasses that return the finished container through getConfig.
 * initPlatformConfig and initBehaviour create the shared platformConfig and behaviour objects with
 * empty lists. Both must run before applyPlatformSensorDefaults, which appends sensors, outputs
 * and camera power rules to them. createAvInput turns one channel into an AvInput that holds a
 * recording stream, a live-view stream and optional PTZ control. Its helpers fill in latency,
 * transport, aspect ratio and credentials. The camera defaults are fixed for each channel type,
 * and a configured latency overrides them.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.ivr.input.ChannelPickerButtonType;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrIdConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrPlatformType;
import com.albenex.pss.manager.webserver.api.dto.IvrChannelAdto;

import java.util.ArrayList;

public abstract class IvrJsonConverter {
	protected static final String SHUTDOWN_VOLTAGE_SENSOR_NAME = "vbat_shutdown";

	protected static final String DEFAULT_IGNITION_SENSOR_NAME = "ign";

	/**
	 * State shared by the init methods, applyPlatformSensorDefaults and subclasses; platformConfig
	 * and behaviour stay null until their init method runs.
	 */
	protected IvrPlatformConfigDto platformConfig;
	protected IvrBehaviourConfigDto behaviour;
	protected IvrIdConfigDto id;

	/**
	 * Names of the sensors that applyPlatformSensorDefaults settled on; a field stays null when
	 * that sensor was neither created nor supplied for the platform.
	 */
	protected static class PlatformSensorsResult {

		protected String ignitionSensorName;
		protected String vbatSensorName;
		protected String lowVbatSensorName;

	}

	/**
	 * Every channel type listed in the switch sets both primary and liveView; for any other type
	 * both stay null and only the name is filled. The generic RTSP and USB cases take their URIs
	 * or paths from channelConfig rather than building them from uri.
	 */
	protected IvrPlatformConfigDto.AvInput createAvInput(IvrPlatformType platform, String name, IvrChannelAdto.ChannelType type, String uri, IvrChannelAdto channelConfig) {
		IvrPlatformConfigDto.AvInput avinput = new IvrPlatformConfigDto.AvInput();
		avinput.name = name;

		// A non-null channel latency replaces every built-in video and audio latency below, while
		// defineNetworkStream still adds the startup offsets on top of it.
		Integer latencyMs = channelConfig == null ? null : channelConfig.latencyMs;

		// Measured lat for ip cameras.
		final int ipStartupLatency = 380;
		final int ipAudioLatency = 0;
		final int ipStartupAudioLatency = 0;
		final int ipDefaultVideoByteRate = DEFAULT_VIDEO_BYTE_RATE;
		final int ipDefaultAudioByteRate = 8000;

		switch (type) {
			case AXIS:
				// These arguments give 380 ms for both video and audio with no startup offset; the
				// MJPEG live view gets zero latencies and no byte rates.
				avinput.primary =
					defineNetworkStream(name, String.format("rtsp://%s/axis-media/media.3gp", uri), latencyMs,
						ipStartupLatency, ipAudioLatency,ipStartupLatency, ipStartupAudioLatency,ipDefaultVideoByteRate,ipDefaultAudioByteRate );

				avinput.liveView =
					defineNetworkStream(name, String.format("http://%s/mjpg/video.mjpg", uri), latencyMs, 0, 0, 0, 0, 0, 0);

				// Axis cameras always get PTZ control, whatever the channel's ptzControls flag
				// says.
				avinput.ptz = new IvrPlatformConfigDto.Ptz();
				avinput.ptz.type = "axis";
				avinput.ptz.uri = String.format("http://%s", uri);

				break;
			case HD2020SCE:
				avinput.primary =
					defineNetworkStream(name, String.format("rtsp://%s/Streaming/Channels/101", uri), latencyMs,
						450, ipAudioLatency,450, ipStartupAudioLatency, ipDefaultVideoByteRate, ipDefaultAudioByteRate );

				avinput.liveView =
					defineNetworkStream(name, String.format("rtsp://%s/Streaming/Channels/102", uri), latencyMs, 0, 0, 0, 0, 0, 0);

				if (channelConfig != null && channelConfig.ptzControls) {
					avinput.ptz = new IvrPlatformConfigDto.Ptz();
					avinput.ptz.type = "onvif";
					// TODO: handle onvif cameras that don't run on 443.
					avinput.ptz.uri = String.format("https://%s", uri);
					// Pan and tilt speeds are set only for this camera type.
					avinput.ptz.pan = makePtzAxisConfig(50);
					avinput.ptz.tilt = makePtzAxisConfig(33);
				}

				break;
			case GPCZ_315A1GN:
				avinput.primary =
					defineNetworkStream(name, String.format("rtsp://%s/cam0_0", uri), latencyMs, 450, ipAudioLatency, 450, ipStartupAudioLatency, ipDefaultVideoByteRate, ipDefaultAudioByteRate );

				avinput.liveView =
					defineNetworkStream(name, String.format("rtsp://%s/cam0_1", uri), latencyMs, 0, 0, 0, 0, 0, 0);

				if (channelConfig != null && channelConfig.ptzControls) {
					avinput.ptz = new IvrPlatformConfigDto.Ptz();
					avinput.ptz.type = "fr20x";
					avinput.ptz.uri = String.format("http://%s/", uri);
				}

				break;
			case GPCR_117A1GN:
				avinput.primary =
					defineNetworkStream(name, String.format("rtsp://%s/cam0_0", uri), latencyMs, 650, ipAudioLatency, 650, ipStartupAudioLatency, ipDefaultVideoByteRate, ipDefaultAudioByteRate);

				avinput.liveView =
					defineNetworkStream(name, String.format("rtsp://%s/cam0_1", uri), latencyMs, 0, ipAudioLatency, 0, ipStartupAudioLatency, 0, 0);

				break;
			case GPCR_673A1GN:
			case GPCF_673A1GN:

			{
				// Worked example with no configured latency: video is 140 ms, rising to 150 ms at
				// startup, and audio is 100 ms, rising to 103 ms. With latencyMs 200 these become
				// 200/210 and 200/203.
				int ipcl = 140;
				int ipals = 100;
				int ipas = 10;
				int ipba = 1024 * 1024;
				int ipaas = 3;
				avinput.primary = defineNetworkStream(name, String.format("rtsp://%s/h264", uri), latencyMs,ipcl, ipas,ipals, ipaas, ipba,8000 );
				// UDP replaces the TCP transport that defineNetworkStream sets by default.
				avinput.primary.transport = "udp";
				avinput.primary.videoByteRate = ipba;

				// The live view uses the same latencies except for a 30 ms audio startup offset,
				// which gives 130 ms initial audio latency when no latency is configured.
				avinput.liveView =
					defineNetworkStream(name, String.format("rtsp://%s/hsub", uri), latencyMs, ipcl, ipas, ipals, 30,0,0);

				avinput.liveView.transport = "udp";

				// Both models share these stream settings, and this variant carries no audio on
				// either stream.
				if (type == IvrChannelAdto.ChannelType.GPCF_673A1GN) {
					avinput.primary.audio = false;
					avinput.liveView.audio = false;
				}
				break;
			}

			case GENERIC_RTSP:
			case GENERIC_RTSP_ONVIF:
				// Video and audio both use 300 ms, plus 30 ms at startup.
				int ipcl = 300;
				int ipas = 30;

				avinput.primary = defineNetworkStream(name, channelConfig.recordingUri, latencyMs, ipcl, ipas,ipcl, ipas, DEFAULT_VIDEO_BYTE_RATE, 8000);
				avinput.liveView = defineNetworkStream(name, channelConfig.liveUri, latencyMs, ipcl, ipas,ipcl, ipas, 0, 0);

				// A configured aspect ratio replaces the 16:9 default on both streams; a DAR value
				// that convertDar does not map yields null.
				if (channelConfig.dar != null) {
					avinput.primary.dar = avinput.liveView.dar = convertDar(channelConfig.dar);
				}

				// Only the ONVIF variant gets PTZ control, and only when the channel asks for it.
				if (type == IvrChannelAdto.ChannelType.GENERIC_RTSP_ONVIF && channelConfig != null && channelConfig.ptzControls) {
					avinput.ptz = new IvrPlatformConfigDto.Ptz();
					avinput.ptz.type = "onvif";
					// TODO: handle onvif cameras that don't run on 443.
					avinput.ptz.uri = String.format("https://%s", uri);
				}

				break;

			case USB:
				// USB streams get no transport, aspect ratio or initial latencies, because
				// defineSimpleStream sets only name, type, path and latency.
				avinput.primary = defineSimpleStream(name, "uvc-h264", channelConfig.usbPath, 100, latencyMs);
				avinput.primary.audio = false;

				avinput.liveView = defineSimpleStream(name, "uvc-jpeg", channelConfig.usbPath, 0, latencyMs);
				avinput.liveView.audio = false;
				break;

			case LOCAL_AUDIO:
				String platformAudioPattern;

				// The capture device pattern depends on the platform; any platform not listed
				// falls back to the headset microphone pattern.
				switch (platform) {
					case VBOX_3210:
						platformAudioPattern = "Line In.*";
						break;
					case FLEET_PC:
						platformAudioPattern = "PCH \\[plughw:1,0\\]";
						break;
					case PI_IVR:
						platformAudioPattern = "tlv320aic3x \\[plughw:1,0\\]";
						break;
					default:
						platformAudioPattern = "Headset Microphone.*";
						break;
				}

				// primary and liveView are the same object, so turning video off here affects
				// both, and the auth assignment after the switch is made on this one object twice.
				avinput.primary = avinput.liveView = defineSimpleStream(name, "localaudio", platformAudioPattern, 50, latencyMs);
				avinput.primary.video = false;

				break;
		}

		// Credentials and UDP packet size are applied after the switch so that every camera type
		// gets them the same way. A packet size of zero or less leaves the stream's value null.
		if (channelConfig != null) {
			if (avinput.primary != null) {
				avinput.primary.auth = makeAuth(channelConfig.user, channelConfig.password);

				if (channelConfig.maxUdpPacketSize > 0) {
					avinput.primary.maxUdpPacketSize = channelConfig.maxUdpPacketSize;
				}
			}

			if (avinput.liveView != null) {
				avinput.liveView.auth = makeAuth(channelConfig.user, channelConfig.password);

				if (channelConfig.maxUdpPacketSize > 0) {
					avinput.liveView.maxUdpPacketSize = channelConfig.maxUdpPacketSize;
				}
			}

			if (avinput.ptz != null) {
				avinput.ptz.auth = makeAuth(channelConfig.user, channelConfig.password);
			}
		}

		return avinput;
	}

	/**
	 * Both latencies take the configured value when it is present, or else the single default
	 * passed in.
	 */
	private IvrPlatformConfigDto.Stream defineSimpleStream(String name, String type, String path,
	                                                       int latencyAsMeasuredByHamish, Integer latencyMs) {
		IvrPlatformConfigDto.Stream stream = new IvrPlatformConfigDto.Stream();
		stream.name = name;
		stream.type = type;
		stream.uri = path;

		stream.videoLatencyMs = (latencyMs != null) ? latencyMs : latencyAsMeasuredByHamish;
		stream.audioLatencyMs = (latencyMs != null) ? latencyMs :latencyAsMeasuredByHamish;
		return stream;
	}

	/**
	 * Type is rtsp for any URI starting with rtsp and mjpeg otherwise, so the http live view of
	 * Axis cameras becomes mjpeg. Each initial latency is the effective latency plus its startup
	 * offset; for example, 450 ms with a 0 ms offset gives 450 ms.
	 */
	private IvrPlatformConfigDto.Stream defineNetworkStream(String name, String uri, Integer latencyMs, int videoLatencyAsMeasuredByHamish, int videoStartupLatencyMs, int audioLatencyAsMeasuredByHamish, int audioStartupLatencyMs,
	                                                        int videoByteRate, int audioByteRate) {
		IvrPlatformConfigDto.Stream stream = new IvrPlatformConfigDto.Stream();

		stream.name = name;
		stream.type = uri.startsWith("rtsp") ? "rtsp" : "mjpeg";
		stream.uri = uri;
		stream.transport = "tcp";

		stream.videoLatencyMs = (latencyMs != null) ? latencyMs : videoLatencyAsMeasuredByHamish;
		stream.videoInitialLatencyMs = stream.videoLatencyMs + videoStartupLatencyMs;
		stream.audioLatencyMs = (latencyMs != null) ? latencyMs : audioLatencyAsMeasuredByHamish;
		stream.audioInitialLatencyMs = stream.audioLatencyMs + audioStartupLatencyMs;
		stream.dar = convertDar(IvrChannelAdto.DAR.SIXTEEN_NINE);
		stream.videoByteRate = videoByteRate;
		stream.audioByteRate = audioByteRate;

		return stream;
	}

	protected void initPlatformConfig() {
		platformConfig = new IvrPlatformConfigDto();
		platformConfig.avInputs = new ArrayList<>();
		platformConfig.gpioInputs = new ArrayList<>();
		platformConfig.gpioOutputs = new ArrayList<>();
	}

	/**
	 * Creates empty lists and sub-objects so later steps can append to them directly; the garbage
	 * transition is 4 * 60 = 240 minutes.
	 */
	protected void initBehaviour() {
		behaviour = new IvrBehaviourConfigDto();
		behaviour.channels = new ArrayList<>();
		behaviour.agentStatusInputs = new ArrayList<>();
		behaviour.autoViewChange = new IvrBehaviourConfigDto.AutoViewChangeConfigDto();
		behaviour.autoViewChange.rules = new ArrayList<>();
		behaviour.completionPolicy = new IvrBehaviourConfigDto.IvrCompletionPolicyConfigDto();
		behaviour.completionPolicy.transitionToGarbageMins = 4 * 60;
		behaviour.gpioOutputs = new ArrayList<>();

		behaviour.muteConfig = new IvrBehaviourConfigDto.MuteConfigDto();
		behaviour.muteConfig.muteRules = new ArrayList<>();
		behaviour.cameraPowerPolicy = new IvrBehaviourConfigDto.CameraPowerPolicy();
	}

	/**
	 * Cameras 0 to 3 take fixed places on a grid three columns wide. Higher numbers continue the
	 * pattern: camera 4 lands at x 0, y 3, camera 5 at x 2, y 3, and camera 6 at x 0, y 4.
	 */
	protected IvrChannelConfigDto.ButtonLayout getDefaultButtonLayout(int cameraNumber) {
		IvrChannelConfigDto.ButtonLayout layout = new IvrChannelConfigDto.ButtonLayout();

		switch (cameraNumber) {
			case 0:
				layout.type = ChannelPickerButtonType.FRONT;
				layout.x = 1;
				layout.y = 0;
				break;

			case 1:
				layout.type = ChannelPickerButtonType.BACK;
				layout.x = 1;
				layout.y = 1;
				break;

			case 2:
				layout.type = ChannelPickerButtonType.SIDE_RIGHT;
				layout.x = 0;
				layout.y = 1;
				break;

			case 3:
				layout.type = ChannelPickerButtonType.SIDE_LEFT;
				layout.x = 2;
				layout.y = 1;
				break;

			default:
				// Further cameras alternate between the outer columns below the first rows.
				layout.type = ChannelPickerButtonType.FRONT;
				layout.x = cameraNumber % 2 * 2;
				layout.y = (cameraNumber + 2) / 2;
				break;
		}

		return layout;
	}

	/**
	 *
	 * @param ignitionSensorName Optional name for the ignition sensor.
	 * @param shutdownLowVoltage When set, a low battery voltage sensor is added on PI_IVR.
	 * @param stopRecordingAtBaseSecs How long does the IVR need to be at base before it will stop recording.
	 */
	protected PlatformSensorsResult applyPlatformSensorDefaults(IvrPlatformType platform, String ignitionSensorName, Double shutdownLowVoltage, int stopRecordingAtBaseSecs) {
		// initPlatformConfig and initBehaviour must have run first, because this method appends to
		// their lists and sets fields on cameraPowerPolicy.
		PlatformSensorsResult result = new PlatformSensorsResult();

		// Establish ignition sensor.
		if (platform == IvrPlatformType.VBOX_3210 || platform == IvrPlatformType.FLEET_PC || platform == IvrPlatformType.PI_IVR) {
			// Without a supplied name, these platforms get a default GPIO input named ign. A
			// supplied name is only recorded, and no sensor is added for it.
			if (ignitionSensorName == null) {
				ignitionSensorName = DEFAULT_IGNITION_SENSOR_NAME;

				IvrPlatformConfigDto.Sensor igninputGpio = new IvrPlatformConfigDto.Sensor();
				result.ignitionSensorName = ignitionSensorName;
				igninputGpio.name = ignitionSensorName;
				igninputGpio.displayName = "Default Ignition";
				igninputGpio.data = "IGN";
				igninputGpio.activeWhenHigh = true;

				platformConfig.gpioInputs.add(igninputGpio);
			} else {
				result.ignitionSensorName = ignitionSensorName;
			}

			// Set for these three platforms whether or not an ignition name was given.
			behaviour.cameraPowerPolicy.aggressiveConnectPolicy = true;
		}

		if (platform == IvrPlatformType.PI_IVR) {
			// Only whether a threshold was given matters here; this method does not read its
			// value.
			if (shutdownLowVoltage != null) {
				IvrPlatformConfigDto.Sensor lowVbatSensor = new IvrPlatformConfigDto.Sensor();
				result.lowVbatSensorName = "vbat_shutdown";
				lowVbatSensor.name = "vbat_shutdown";
				lowVbatSensor.displayName = "Default Low Battery Voltage";
				lowVbatSensor.data = "LOW_VBAT";

				platformConfig.gpioInputs.add(lowVbatSensor);
			}
		}

		if (platform == IvrPlatformType.VBOX_3210) {
			// VBAT is readable from vbox rt.
			IvrPlatformConfigDto.Sensor vbatSensor = new IvrPlatformConfigDto.Sensor();
			result.vbatSensorName = "vbat_shutdown";
			vbatSensor.name = "vbat_shutdown";

			vbatSensor.displayName = "Default Battery Voltage";
			vbatSensor.data = "VBAT";

			platformConfig.gpioInputs.add(vbatSensor);


			// GPIOs for peripheral power.
			for (int i = 1; i <= 4; ++i) {
				String n = String.format("POE%d", i);
				IvrPlatformConfigDto.Sensor gpioNode = new IvrPlatformConfigDto.Sensor();

				gpioNode.data = n;
				gpioNode.displayName = n;
				gpioNode.name = n;
				gpioNode.activeWhenHigh = true;

				platformConfig.gpioOutputs.add(gpioNode);

				IvrBehaviourConfigDto.OutputConfigDto rule = new IvrBehaviourConfigDto.OutputConfigDto();
				rule.name = n;
				rule.value = "camerasPowered";
				this.behaviour.gpioOutputs.add(rule);
			}
		}

		// On other platforms the name passed in is used here as is, although
		// result.ignitionSensorName stays null. For example, ign with 300 seconds gives
		// smoothdips(ign | !at_base, 300). With no name at all, the cameras are always on.
		if (ignitionSensorName != null) {
			behaviour.cameraPowerPolicy.camerasOn = String.format("smoothdips(%s | !%s, %s)",
				ignitionSensorName, "at_base", stopRecordingAtBaseSecs);
		} else {
			behaviour.cameraPowerPolicy.camerasOn = "true";
		}

		return result;
	}

	private static final int DEFAULT_VIDEO_BYTE_RATE = 1024 * 1024;

	/**
	 * Returns null for any DAR value other than the two listed.
	 */
	private static String convertDar(IvrChannelAdto.DAR dar) {
		switch (dar) {
			case SIXTEEN_NINE:
				return "16:9";
			case FOUR_THREE:
				return "4:3";
			default:
				return null;
		}
	}

	/**
	 * Returns null unless both user and password are present, which leaves the stream or PTZ
	 * without credentials.
	 */
	private IvrPlatformConfigDto.Auth makeAuth(String username, String password) {
		if (username != null && password != null) {
			IvrPlatformConfigDto.Auth auth = new IvrPlatformConfigDto.Auth();
			auth.user = username;
			auth.password = password;

			return auth;
		} else {
			return null;
		}
	}

	private IvrPlatformConfigDto.PtzAxisConfig makePtzAxisConfig(Integer speed) {
		IvrPlatformConfigDto.PtzAxisConfig config = new IvrPlatformConfigDto.PtzAxisConfig();
		config.speed = speed;

		return config;
	}

	/** The converted configuration. */
	public abstract IvrConfigContainer getConfig();
}
