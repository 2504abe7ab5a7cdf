/*
 * Translates a UI-level IvrConfig into the platform, behaviour and id objects, which getConfig
 * bundles together with the JSON overrides. All the work happens in the constructor. It sets up
 * GPS by platform and builds one av input per UI channel. It then builds one behaviour channel per
 * UI channel, each finding its input by list position, and removes live view from inputs no live
 * channel uses. Sensors become gpio inputs, view-change rules, burn-in elements and
 * recording-policy fragments. The ignition, battery and low-battery sensor names are shared fields
 * set by the sensor loop and applyPlatformSensorDefaults before applyShutdownConfig reads them.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.logic.ivr.IvrIdConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrPlatformType;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.IvrChannelAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

public class VBPatrolJsonConverter extends IvrJsonConverter {

	private static final Log LOG = Log.makeLog();
	private static final Gson GSON_FOR_LOGGING = MetadataGsonBuilder.createPrettyWebApiGson(false);
	private static final Integer DEFAULT_MAX_FPS = 15;
	private static final String GPS_DEVICE_PI_IVR = "/dev/ttyGPS";

	private String ignitionSensorName;
	private String vbatSensorName;
	private String lowVbatSensorName;
	private String jsonOverrides;
	
	public VBPatrolJsonConverter(IvrConfig uiConfig, UiBundle.Accessor uiBundle, IvrPlatformType platform) {
		logJson("config", uiConfig);
		initPlatformConfig();
		initBehaviour();
		behaviour.burnin = IvrBurninConfig.createDefault(uiBundle, false);
		behaviour.statusDisplay = IvrBurninConfig.createDefault(uiBundle, true);
		behaviour.jsonBurnin = IvrJsonBurninConfig.createDefault();
		id = new IvrIdConfigDto();
		// These names are reset to null here and filled in later by the sensor loop and the
		// platform sensor defaults.
		lowVbatSensorName = null;
		vbatSensorName = null;
		ignitionSensorName = null;

		//-----gps------
		if (uiConfig.settings.gps) {
			IvrPlatformConfigDto.LocalGps gps = new IvrPlatformConfigDto.LocalGps();
			// Each platform command listens on this TCP port and forwards the serial GPS device,
			// at 9600 baud on FLEET_PC and 115200 baud on PI_IVR.
			gps.port = 8899;
			switch (platform) {
			case VBOX_3210: {
				// leave blank - no gps
				break;
			}
			case FLEET_PC: {
				gps.command = "socat TCP-LISTEN:8899,reuseaddr,fork FILE:/dev/ttyACM0,b9600,raw";
				break;
			}
			case PI_IVR: {
				// only when the gps serial device exists, leave blank otherwise
				if (Files.exists(Paths.get(GPS_DEVICE_PI_IVR))) {
					gps.command = "socat TCP-LISTEN:8899,reuseaddr,fork FILE:/dev/ttyGPS,b115200,raw";
				}
				break;
			}
			default: {
				LOG.info("GPS not enabled - VBPATROL platform %s does not support GPS", platform );
				break;
			}
			}
			// gps is set even when no command is configured
			platformConfig.gps = gps;
		}
		
		//-------defaults------
		behaviour.autoViewChange.defaultView = uiConfig.settings.defaultView;

		//-----platform channels------
		long estimatedByteRate = 0;
		// A missing channel type is defaulted before the input is created, so createAvInput never
		// receives a null type.
		for (IvrChannelAdto channel : uiConfig.channels) {
			if (channel.type == null) {
				channel.type = IvrChannelAdto.ChannelType.GPCZ_315A1GN;
			}

			IvrPlatformConfigDto.AvInput avinput = createAvInput(platform, channel.name, channel.type, channel.hostOrIpAddress, channel);
			// IMPORTANT the following line assumes that the list of inputs "remains aligned" with respect to
			// position to the list of channels in the config. If we want to introduce bouncers or jumping
			// index positions then the lookup by position will need to change.
			platformConfig.avInputs.add(avinput);
		}
		
		//-------startup channels--------
		int layoutTracker = 0;
		
		for (IvrChannelAdto channel : uiConfig.channels) {
		// TODO check the uiConfig.channels size and compare with the platformConfig.avinputs size for mismatch - if this
		// 		is a possibility (that they come out of step) then we need to fix the list to 
		//		prevent failing when looking up a MISSING channel
			IvrPlatformConfigDto.AvInput avinput = platformConfig.avInputs.get(uiConfig.channels.indexOf(channel));

			// Only primary streams whose video is not switched off count toward the byte-rate
			// estimate; a null video flag counts as on.
			if (avinput.primary != null) {
				if (avinput.primary.video == null || avinput.primary.video) {
					estimatedByteRate += avinput.primary.videoByteRate;
				}
			}
			Integer maxFps = null;
			Integer maxThumbFps = null;
			if (channel.type == null) {
				channel.type = IvrChannelAdto.ChannelType.GPCZ_315A1GN;
			}
			// Most types get DEFAULT_MAX_FPS (15) and no thumbnail limit, while the two 673A1GN
			// types get 10 fps and 5 fps thumbnails; limitNupFps then overrides the thumbnail rate
			// for any type.
			switch (channel.type) {
			case AXIS: 
				maxFps = DEFAULT_MAX_FPS;
				break;
			case HD2020SCE:
				maxFps = DEFAULT_MAX_FPS;
				break;
			case GPCZ_315A1GN:
				maxFps = DEFAULT_MAX_FPS;
				break;
			case GPCR_117A1GN:
				maxFps = DEFAULT_MAX_FPS;
				break;
			case GPCR_673A1GN:
			case GPCF_673A1GN:
				maxFps = 10;
				maxThumbFps = 5;
				break;
			default:
				break;
			}
			if (channel.limitNupFps != null) {
				maxThumbFps = channel.limitNupFps;
			}
			
			IvrChannelConfigDto convertChannel = convertChannelAdto(channel);
			Integer recordAudioChannel = channel.recordAudioChannel;
			// Each recorded audio channel adds 8000 to the estimate; -1 stands for the channel's
			// own id, so channel 2 with -1 records audio from channel 2.
			if (recordAudioChannel != null) {
				estimatedByteRate += 8000;
				if (recordAudioChannel.equals(-1)) {
					recordAudioChannel = channel.id;
				}
			}
			Integer lvAudioChannel = channel.liveViewAudioChannel;
			if (lvAudioChannel != null && lvAudioChannel.equals(-1)) {
				lvAudioChannel = channel.id;
			}
			// getInputNameOrBlank returns "" when the id is null, negative or unknown, or when
			// that input has audio set to false, so "" below means no audio.
			convertChannel.audioInput = getInputNameOrBlank(uiConfig, platformConfig.avInputs, 
					recordAudioChannel, avi -> !isFalse(avi.primary.audio));
			
			convertChannel.liveOptions.audioInput = getInputNameOrBlank(uiConfig, platformConfig.avInputs, 
					lvAudioChannel, avi -> !isFalse(avi.liveView.audio));
			convertChannel.liveOptions.thumbFps = maxThumbFps;
			convertChannel.liveOptions.fps = maxFps;
			convertChannel.liveOptions.caption = StringUtil.trimToNull(channel.liveViewCaption);

			// this must be done before ptz and liveview checks below
			if (!"".equals(convertChannel.liveOptions.audioInput)) {
				convertChannel.liveOptions.audio = true;
			}
			// A primary input whose video is explicitly false, or a channel with live-view video
			// off, gets a blank live video input.
			if (Boolean.FALSE.equals(avinput.primary.video) || !channel.liveViewVideo) {
				convertChannel.liveOptions.videoInput = "";
			}
			// Live view stays on if either a live video or a live audio input remains; recording
			// stays on unless video is explicitly off and no audio input was found.
			convertChannel.liveView = !"".equals(convertChannel.liveOptions.videoInput) || !"".equals(convertChannel.liveOptions.audioInput);
			convertChannel.record = !isFalse(avinput.primary.video) || !"".equals(convertChannel.audioInput);
			convertChannel.recordAudio = !"".equals(convertChannel.audioInput);

			// Channels without live view lose liveOptions, which is why the live-input scan below
			// checks liveView before reading liveOptions.
			if (!convertChannel.liveView) {
				convertChannel.liveOptions = null;
			}

			// Without PTZ controls the input's ptz block is removed; convertChannelAdto has
			// already left ptzInput null.
			if (!channel.ptzControls) {
				avinput.ptz = null;
			}

			// Channels get button layout indexes 0, 1, 2 and so on, in channel order.
			convertChannel.buttonLayout = getDefaultButtonLayout(layoutTracker++);
			behaviour.channels.add(convertChannel);
		}
		
		// The estimate is written only when it is positive; otherwise behaviour keeps its own
		// value.
		if (estimatedByteRate > 0) {
			behaviour.estimatedBytesPerSecond = estimatedByteRate;
		}

		
		// Collects the names of inputs that live channels use; any input whose name is not in this
		// set loses its liveView block.
		HashSet<String> liveInputNames = new HashSet<>();
		behaviour.channels.forEach(c -> {
			if (c.liveView) {
				liveInputNames.add(c.liveOptions.videoInput);
				liveInputNames.add(c.liveOptions.audioInput);
			}
		});
		
		// turn off liveview for inputs not used by any live channel
		platformConfig.avInputs.forEach(i -> {
			if (!liveInputNames.contains(i.name)) {
				i.liveView = null;
			}
		});

		//-------sensors-------
		RecordingPolicyBuilder policyBuilder = new RecordingPolicyBuilder(uiConfig.settings.recordingMode, 3600);

		for (IvrSensorAdto sensorConfig : uiConfig.sensors) {
			// Internal names are "s" followed by the sensor's list index, so the third sensor is
			// "s2".
			String internalSensorName = getInternalSensorName(sensorConfig, uiConfig.sensors);
			IvrPlatformConfigDto.Sensor sensor = new IvrPlatformConfigDto.Sensor();
			sensor.name = internalSensorName;
			sensor.displayName = sensorConfig.name;
			sensor.data = sensorConfig.input;
			sensor.activeWhenHigh = sensorConfig.activeWhenSignalHigh;
			
			platformConfig.gpioInputs.add(sensor);

			// A sensor wired to input "IGN" becomes the ignition sensor; if several are, the last
			// one wins.
			if (sensor.data.equals("IGN")) {
				ignitionSensorName = internalSensorName;
			}
			
			if (!StringUtil.isEmpty(sensorConfig.onActiveView)) {
				IvrBehaviourConfigDto.AutoViewChangeRuleDto risingRule = new IvrBehaviourConfigDto.AutoViewChangeRuleDto();
				// The sensor's rising and falling edges switch the display to the configured
				// active and inactive views.
				risingRule.event = "rising(" + internalSensorName + ")";
				risingRule.view = sensorConfig.onActiveView;
				behaviour.autoViewChange.rules.add(risingRule);
			}
			
			if (!StringUtil.isEmpty(sensorConfig.onInactiveView)) {
				IvrBehaviourConfigDto.AutoViewChangeRuleDto fallingRule = new IvrBehaviourConfigDto.AutoViewChangeRuleDto();
				fallingRule.event = "falling(" + internalSensorName + ")";
				fallingRule.view = sensorConfig.onInactiveView;
				behaviour.autoViewChange.rules.add(fallingRule);
			}

			if (sensorConfig.burninText) {
				IvrBurninConfig.IvrBurninElement burnin = new IvrBurninConfig.IvrBurninElement();
				burnin.type = "gpio";
				burnin.input = internalSensorName;
				burnin.offText = sensorConfig.burninInactiveText;
				burnin.text = sensorConfig.burninActiveText;
				// A space precedes each sensor's element; addBurninElement also puts the burn-in
				// element into the JSON burn-in, while the status-bar element goes only to the
				// status display.
				behaviour.burnin.addSpace();
				addBurninElement(burnin);
			}

			if (sensorConfig.statusBarText) {
				IvrBurninConfig.IvrBurninElement statusBar = new IvrBurninConfig.IvrBurninElement();
				statusBar.type = "gpio";
				statusBar.input = internalSensorName;
				statusBar.offText = sensorConfig.statusBarInactiveText;
				statusBar.text = sensorConfig.statusBarActiveText;
				behaviour.statusDisplay.addSpace();
				behaviour.statusDisplay.elements.add(statusBar);
			}

			// In ALWAYS mode per-sensor actions are skipped, and a single ignition-based action is
			// added after the loop instead.
			if (!policyBuilder.isAlwaysRecordingPolicy()) {
				policyBuilder.addSensorAction(internalSensorName, sensorConfig.recordingAction);
			}
			
			IvrBehaviourConfigDto.IvrDevAgentStatusElementDto agentStatus = new IvrBehaviourConfigDto.IvrDevAgentStatusElementDto();
			agentStatus.name = sensor.name;
			agentStatus.input = internalSensorName;
			behaviour.agentStatusInputs.add(agentStatus);
		}
		
	
		// When no low-voltage value is configured, 99 is passed; an ignition sensor found in the
		// UI config takes precedence over the one returned here.
		PlatformSensorsResult result = applyPlatformSensorDefaults(platform, ignitionSensorName, 
				(uiConfig.settings.shutdownLowVoltage != null) ? uiConfig.settings.shutdownLowVoltage : 99d, 10);
		
		if (ignitionSensorName == null) {
			ignitionSensorName = result.ignitionSensorName;
		}
		// In ALWAYS mode the ignition sensor, or "true" when there is none, drives auto-record;
		// otherwise ignition gates recording through a global condition with smoothing time 10.
		if (policyBuilder.isAlwaysRecordingPolicy()) {
			policyBuilder.addSensorAction((ignitionSensorName == null) ? "true" : ignitionSensorName, IvrSensorAdto.RecordingAction.FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP);
		} else {
			policyBuilder.setSensorNames(ignitionSensorName, null, 10);
		}
		
		vbatSensorName = result.vbatSensorName;
		lowVbatSensorName = result.lowVbatSensorName;

		// An ignition indicator labelled "IGN" is added to the burn-in, the JSON burn-in and the
		// status display, and all three lists share the same element object.
		if (ignitionSensorName != null) {
			IvrBurninConfig.IvrBurninElement element = new IvrBurninConfig.IvrBurninElement();
			element.type = "gpio";
			element.input = ignitionSensorName;
			element.text = "IGN";
			addBurninElement(element);
			behaviour.statusDisplay.elements.add(element);
		}
			
		//-------remaining behaviour------
		behaviour.recordPolicy = policyBuilder.generatePolicy();
		id.name = uiConfig.settings.name;

		behaviour.recordPolicy.videoPrerecordTime = 10;
		behaviour.recordPolicy.audioPrerecordTime = 10;
		
		behaviour.loginConfig = new IvrBehaviourConfigDto.IvrLoginConfigDto();
		behaviour.loginConfig.enableStickyLogin = uiConfig.settings.stickyLogin;
		// RFID login follows the sticky-login setting as well.
		behaviour.loginConfig.enableRfidLogin = uiConfig.settings.stickyLogin;

		// Runs only after all three sensor names are resolved, because it reads them.
		applyShutdownConfig(uiConfig);
		
		if (uiConfig.settings.defaultUser != null) {
			behaviour.loginConfig.defaultUser = uiConfig.settings.defaultUser.name;
		}

		if (uiConfig.settings.loginOptionsIps != null) {
			List<String> filteredIpAddrs = new ArrayList<>();
			boolean hasLocalhost = false;
			for (String ipAddr : uiConfig.settings.loginOptionsIps) {
				hasLocalhost = hasLocalhost || ipAddr.startsWith("127.0.0.1");
				try {
					filteredIpAddrs.add(Ipv4Util.convertToCidr(ipAddr));
				} catch (IllegalArgumentException ex) {
					// ignore invalid ip addresses
				}
			}
			
			if (!hasLocalhost) {
				filteredIpAddrs.add("127.0.0.1/32");
			}
			behaviour.loginConfig.stickySubnet = StringUtil.cnsList(filteredIpAddrs);
		}

		jsonOverrides = uiConfig.settings.jsonOverrides;
	}
	
	/**
	 * Adds the element to both the burn-in and the JSON burn-in, but not to the status display.
	 */
	private void addBurninElement(IvrBurninConfig.IvrBurninElement element) {
		behaviour.burnin.elements.add(element);
		behaviour.jsonBurnin.elements.add(element);
	}

	private void applyShutdownConfig(IvrConfig uiConfig) {
		IvrBehaviourConfigDto.IvrAutoShutdownConfigDto shutdownConfigDto = new IvrBehaviourConfigDto.IvrAutoShutdownConfigDto();
		Integer ignitionIdleTime = uiConfig.settings.shutdownIgnitionOffMins;
		// Idle shutdown needs both an ignition sensor and a configured idle time, and its
		// expression is true while ignition is off.
		if (ignitionSensorName != null && ignitionIdleTime != null) {
			shutdownConfigDto.idleShutdownExpression = String.format("!%s", ignitionSensorName);
			shutdownConfigDto.idleIgnitionOffTime = ignitionIdleTime;
		}
		
		// A dedicated low-battery sensor takes precedence over a voltage threshold; the threshold
		// is in thousandths of a volt, so 11500 with battery sensor v gives "smoothspikes(v <
		// 11.50, 5)".
		if (lowVbatSensorName != null) {
			shutdownConfigDto.immediateShutdownExpression = String.format("smoothspikes(%s, 5)", lowVbatSensorName);
		} else if (vbatSensorName != null) {
			Integer lowVoltageThreshold = uiConfig.settings.shutdownLowVoltage;
			// samLowVoltageThreshold is written, even as null, only when a battery sensor exists
			// and no low-battery sensor does.
			platformConfig.samLowVoltageThreshold = lowVoltageThreshold;
			if (lowVoltageThreshold != null) {
				double decimalVoltage = ((double) lowVoltageThreshold) / 1000;
				shutdownConfigDto.immediateShutdownExpression = String.format("smoothspikes(%s < %.2f, 5)", vbatSensorName, decimalVoltage);
			}
		}
		
		// autoShutdown is set only if at least one shutdown expression was built.
		if (shutdownConfigDto.idleShutdownExpression != null || shutdownConfigDto.immediateShutdownExpression != null) {
			behaviour.autoShutdown = shutdownConfigDto;
		}

	}
	
	/**
	 * Null counts as not false, so unset flags behave as enabled.
	 */
	private static boolean isFalse(Boolean b) {
		return b != null && !b;
	}
	
	/**
	 * A null or negative id, including an unresolved -1, finds nothing; otherwise the first
	 * channel with a matching id is returned.
	 */
	private static IvrChannelAdto findChannel(IvrConfig uiConfig, Integer id) {
		if (id == null || id < 0) {
			return null;
		}
		// TODO replace this with a hashmap approach
		for (IvrChannelAdto c : uiConfig.channels) {
			if (id == c.id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Maps the channel to its input by its position in uiConfig.channels, which works because the
	 * inputs list is built in the same order.
	 */
	private static IvrPlatformConfigDto.AvInput findInput(IvrConfig uiConfig, List<IvrPlatformConfigDto.AvInput> inputs, Integer channelId) {
		IvrChannelAdto c = findChannel(uiConfig, channelId);
		if (c == null) {
			return null;
		}
		return inputs.get(uiConfig.channels.indexOf(c));
	}

	/**
	 * Returns "" when no input is found or the predicate rejects it; a null predicate accepts any
	 * input.
	 */
	private static String getInputNameOrBlank(IvrConfig uiConfig, List<IvrPlatformConfigDto.AvInput> inputs, Integer channelId, Predicate<IvrPlatformConfigDto.AvInput> predicate) {
		IvrPlatformConfigDto.AvInput input = findInput(uiConfig, inputs, channelId);
		if (input == null || (predicate != null && !predicate.test(input))) {
			return "";
		}
		return input.name;
	} 

	private static String getInternalSensorName(IvrSensorAdto sensor, List<IvrSensorAdto> sensors) {
		return "s" + sensors.indexOf(sensor);
	}

	/**
	 * Produces defaults that the constructor overwrites: audioInput "none" and record are always
	 * recomputed, and liveOptions may be dropped.
	 */
	private static IvrChannelConfigDto convertChannelAdto(IvrChannelAdto uiChannel) {
		IvrChannelConfigDto channel = new IvrChannelConfigDto();
		channel.name = uiChannel.name;
		channel.input = uiChannel.name;
		channel.ptzInput = uiChannel.ptzControls ? uiChannel.name : null;
		channel.audioInput = "none";
		channel.record = true;
		IvrChannelConfigDto.LiveOptions liveOptions = new IvrChannelConfigDto.LiveOptions();
		liveOptions.videoInput = uiChannel.name;
		liveOptions.hflip = uiChannel.liveViewMirrorMode;
		channel.liveOptions = liveOptions;
		
		return channel;
	}

	@Override
	public IvrConfigContainer getConfig() {
		return new IvrConfigContainer(platformConfig, behaviour, id, jsonOverrides);
	}

	/**
	 * Pretty-prints the object with the web-API Gson into the info log.
	 */
	private static void logJson(String prefix, Object jsonElement) {
		LOG.info("%s: %s", prefix, JsonElementUtil.toString(GSON_FOR_LOGGING, jsonElement));
	}
}
