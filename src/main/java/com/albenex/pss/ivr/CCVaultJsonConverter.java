/*
 * Turns a CCVaultDeviceConfig, plus optional in-car WiFi settings, into the platform, behaviour
 * and id configuration held by the IvrJsonConverter base class. The constructor does all the work
 * in a fixed order. It logs the inputs with secrets masked and fills null sections with defaults.
 * It then builds camera and audio inputs, GPIO and wireless-mic sensors, burn-in and
 * status-display elements, the recording policy, mute rules, shutdown expressions and network
 * policy. Later steps read what earlier ones left in the shared platformConfig and behaviour
 * objects; for example, channel audio lookups and the ALL_AUDIO mute pass search
 * platformConfig.avInputs. Much of the behaviour is written as expression strings over sensor
 * names, such as rising(s0), and getConfig packages the result with the JSON overrides from the
 * IvrConfig.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.ivr.input.ChannelPickerButtonType;
import com.albenex.pss.ivr.util.CCPatrolUtil;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.CCVaultDeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.CCVaultRecordingAction;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.Channels;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.GPIOInput;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.GpsSpeed;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.NetworkPolicy;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.PowerManagement;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.PreRecordingSettings;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.Sensors;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.VideoChannel;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.WMICRecordingPolicy;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.WifiAccessPoint;
import com.albenex.pss.manager.logic.ccvault.device.vaultconf.WirelessMics;
import com.albenex.pss.manager.logic.ivr.CCPatrolInCarConfig;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.logic.ivr.IvrIdConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrPlatformType;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.IvrChannelAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CCVaultJsonConverter extends IvrJsonConverter {
  private static final Log         LOG                        = Log.makeLog();
  /**
   * Used only by logJson to pretty-print the incoming configs.
   */
  private static final Gson        GSON_FOR_LOGGING           = MetadataGsonBuilder.createPrettyWebApiGson(false);
  /**
   * The %s takes the last octet: cameras get BASE_CAMERA_ADDRESS and upward, and the LAN network
   * entry uses 0.
   */
  private static final String      CAMERA_ADDRESS_FORMAT      = "172.16.0.%s";
  /**
   * Set as the login config's sticky subnet; in CIDR notation it covers every IPv4 address.
   */
  private static final String      CCPATROL_DEFAULT_SUBNET    = "0.0.0.0/0";
  /**
   * Passed with MANUAL mode as the starting values of the RecordingPolicyBuilder.
   */
  private static final int         DEFAULT_RECORDING_FILE_SIZE = 3600;
  private static final int         BASE_CAMERA_ADDRESS        = 102;

  /**
   * Copied from ivrConfig.settings at the end of the constructor and handed on unchanged by
   * getConfig.
   */
  private String                   jsonOverrides;

  public CCVaultJsonConverter(CCVaultDeviceConfig ccvaultConfig, CCPatrolInCarConfig incarConfig, IvrPlatformType ivrPlatform,
      UiBundle.Accessor uiBundle, IvrConfig ivrConfig) {
    // Logged before sanitizing, so the log shows the config as received; a null argument becomes a
    // JSON null, which maskSecrets leaves alone.
    logJson("ccvaultConfig", ccvaultConfig);
    logJson("incarConfig", incarConfig);
    // Fills every section later steps dereference. It changes the caller's object in place unless
    // it was null.
    ccvaultConfig = sanitizeCCVaultDeviceConfig(ccvaultConfig);

    // Base-class state must exist before any step below writes to platformConfig or behaviour.
    initPlatformConfig();
    initBehaviour();
    // burnin and jsonBurnin receive the same elements through addBurninElement, while
    // statusDisplay is filled and spaced separately.
    behaviour.burnin = IvrBurninConfig.createDefault(uiBundle, false);
    behaviour.jsonBurnin = IvrJsonBurninConfig.createDefault();
    behaviour.statusDisplay = IvrBurninConfig.createDefault(uiBundle, true);
    setupId();
    setupGps(ivrPlatform);
    // The wmic input is added before configureChannels so that a channel whose audio source
    // resolves to that stream name can find it through getAvInputByName.
    boolean wmicPresent = ccvaultConfig.wirelessMics.leftWmicPresent || ccvaultConfig.wirelessMics.rightWmicPresent;
    if (wmicPresent) {
      configureWmicStream(ivrPlatform);
    }
    configureChannels(ccvaultConfig.channels, ivrPlatform);
    // Collects sensor actions and start and stop conditions from configureSensors and the ignition
    // block; generatePolicy is called only after all of them are added.
    RecordingPolicyBuilder policyBuilder = new RecordingPolicyBuilder(IvrSettingsAdto.RecordingMode.MANUAL, DEFAULT_RECORDING_FILE_SIZE);
    configureSensors(ccvaultConfig, policyBuilder);
    // Runs after configureChannels so the ALL_AUDIO pass sees every camera input and the optional
    // wmic channel lands after the camera channels.
    if (wmicPresent) {
      configureWirelessMics(ccvaultConfig.wirelessMics);
    }
    int stopRecordingAtBaseSecs = ccvaultConfig.powerManagement.stopRecordingAtBase;
    // The returned sensor names for ignition and battery may each be null, and the checks below
    // and applyShutdownConfig depend on that.
    PlatformSensorsResult platformSensors = applyPlatformSensorDefaults(ivrPlatform, null,
        ccvaultConfig.powerManagement.systemBatteryVoltageShutdown, stopRecordingAtBaseSecs);
    // With no ignition sensor, the policy gets no at_base sensor names and no IGN indicator is
    // shown. When there is one, the indicator gets a leading space only in the status display.
    if (platformSensors.ignitionSensorName != null) {
      IvrBurninConfig.IvrBurninElement ignitionIndicator = new IvrBurninConfig.IvrBurninElement();
      ignitionIndicator.type = "gpio";
      ignitionIndicator.input = platformSensors.ignitionSensorName;
      ignitionIndicator.text = "IGN";
      addBurninElement(ignitionIndicator);
      behaviour.statusDisplay.addSpace();
      behaviour.statusDisplay.elements.add(ignitionIndicator);
      policyBuilder.setSensorNames(platformSensors.ignitionSensorName, "at_base", stopRecordingAtBaseSecs);
    }
    // Must precede applyPrerecordSettings, which writes into the policy object created here.
    behaviour.recordPolicy = policyBuilder.generatePolicy();
    applyPrerecordSettings(ccvaultConfig.preRecordingSettings);
    behaviour.loginConfig = new IvrBehaviourConfigDto.IvrLoginConfigDto();
    behaviour.loginConfig.defaultUser = "operator";

    behaviour.loginConfig.stickySubnet = CCPATROL_DEFAULT_SUBNET;
    applyShutdownConfig(ccvaultConfig.powerManagement, platformSensors.ignitionSensorName, platformSensors.vbatSensorName);
    // Without in-car config, network settings stay as the base class set them, and the vault WiFi
    // access points are ignored as well.
    if (incarConfig != null) {
      applyNetworkConfiguration(ccvaultConfig.networkPolicy, incarConfig.wifiConfigs);
    }
    // ivrConfig and its settings must be non-null here.
    jsonOverrides = ivrConfig.settings.jsonOverrides;
  }

  /**
   * The same element instance goes into both lists, so a later change to it shows in both.
   */
  private void addBurninElement(IvrBurninConfig.IvrBurninElement burnin) {
    behaviour.burnin.elements.add(burnin);
    behaviour.jsonBurnin.elements.add(burnin);
  }

  private void setupId() {
    IvrIdConfigDto idConfig = new IvrIdConfigDto();
    // The name copies the hardware id, so the device is labelled by that id.
    idConfig.did = OsUtil.computeHardwareId();
    idConfig.name = idConfig.did;
    this.id = idConfig;
  }

  private void setupGps(IvrPlatformType ivrPlatform) {
    // Only VBOX_3210 gets a local GPS on a fixed USB device pattern; other platforms keep whatever
    // gps initPlatformConfig set.
    switch (ivrPlatform) {
      case VBOX_3210:
        IvrPlatformConfigDto.LocalGps gps = new IvrPlatformConfigDto.LocalGps();
        gps.comPort = "USB\\\\VID_10C4&PID_EA70&MI_01.*";
        platformConfig.gps = gps;
        break;
      default:
        break;
    }
  }

  private void applyPrerecordSettings(PreRecordingSettings preRecordingSettings) {
    // Video always takes the prerecord time, which sanitizing guarantees is non-null (OFF by
    // default). Audio takes it only when prerecordAudio is set; otherwise it keeps the value
    // generatePolicy gave it.
    behaviour.recordPolicy.videoPrerecordTime = preRecordingSettings.prerecordTime.getTime();
    if (preRecordingSettings.prerecordAudio) {
      behaviour.recordPolicy.audioPrerecordTime = preRecordingSettings.prerecordTime.getTime();
    }
  }

  private void configureChannels(Channels channels, IvrPlatformType ivrPlatform) {
    int camIndex = 0;
    int addrOffset = 0;
    List<VideoChannel> videoChannels = channels.videoChannels;
    for (VideoChannel videoChannel : videoChannels) {
      camIndex++;
      IvrChannelAdto.ChannelType aviosdkType;
      switch (videoChannel.type) {
        case GPCF_673A1GN:
          aviosdkType = IvrChannelAdto.ChannelType.GPCF_673A1GN;
          break;
        case GPCR_673A1GN:
          aviosdkType = IvrChannelAdto.ChannelType.GPCR_673A1GN;
          break;
        case NONE:
          // NONE creates no input; the second pass then finds no ipcamN for that channel and skips
          // it too.
          continue;
        default:
          // Any other camera type stops construction with an Error rather than an Exception.
          throw new Error(String.format("Invalid channel type %s for CCPatrol", videoChannel.type));
      }
      String streamName = "ipcam" + camIndex;
      IvrPlatformConfigDto.AvInput avinput = createAvInput(ivrPlatform, streamName, aviosdkType,
          String.format(CAMERA_ADDRESS_FORMAT, BASE_CAMERA_ADDRESS + addrOffset++), null);
      platformConfig.avInputs.add(avinput);
    }
    // The second pass rebuilds the same ipcamN names so each channel config matches the input
    // created above.
    camIndex = 0;
    // Incremented once per channel config created, so getDefaultButtonLayout receives 0, 1, 2 and
    // so on in order.
    int fps = 0;
    int byterate = 0;
    for (VideoChannel channel : videoChannels) {
      camIndex++;
      String streamName = "ipcam" + camIndex;
      IvrPlatformConfigDto.AvInput videoInput = platformConfig.avInputs.stream()
          .filter(input -> streamName.equals(input.name))
          .findFirst()
          .orElse(null);
      if (videoInput == null) {
        continue;
      }
      // Primary-stream video and audio byte rates are summed over every channel that gets a
      // config.
      byterate += videoInput.primary.videoByteRate;
      IvrChannelConfigDto channelConfig = new IvrChannelConfigDto();
      channelConfig.name = channel.name;
      channelConfig.input = streamName;
      channelConfig.audioInput = "none";
      channelConfig.record = true;
      IvrChannelConfigDto.LiveOptions liveOptions = new IvrChannelConfigDto.LiveOptions();
      String audioChannelName = CCPatrolUtil.getChannelNameFromAudioSource(channel.audio);
      IvrPlatformConfigDto.AvInput audioInput = getAvInputByName(audioChannelName);
      // Audio counts only when the named input exists and its primary audio flag is not explicitly
      // false; a null flag counts as audio.
      boolean validAudio = audioInput != null && !Boolean.FALSE.equals(audioInput.primary.audio);
      // Otherwise the channel records with audioInput none and adds no audio rate; live audio
      // follows only when liveAudio is also set.
      if (channel.audio != null && channel.audio != VideoChannel.AudioSource.NONE && validAudio) {
        channelConfig.audioInput = audioChannelName;
        if (channel.liveAudio) {
          liveOptions.audioInput = audioChannelName;
        }
        byterate += audioInput.primary.audioByteRate;
      }
      liveOptions.videoInput = streamName;
      // Rear-facing channels are flipped horizontally in live view.
      liveOptions.hflip = channel.rearFacing;
      channelConfig.liveOptions = liveOptions;
      channelConfig.liveOptions.fps = 10;
      channelConfig.liveOptions.thumbFps = 5;
      channelConfig.buttonLayout = getDefaultButtonLayout(fps++);
      behaviour.channels.add(channelConfig);
    }
    if (byterate > 0) {
      // Adds a 10% margin and truncates: a total of 516000 bytes per second gives 567600. A zero
      // total leaves the estimate untouched.
      behaviour.estimatedBytesPerSecond = (long) (1.1 * byterate);
    }
    // The first channel flagged liveView becomes the default view, or null if none is. The wmic
    // channel is added later and is not considered.
    behaviour.autoViewChange.defaultView = behaviour.channels.stream()
        .filter(channel -> channel.liveView)
        .map(channel -> channel.name)
        .findFirst()
        .orElse(null);
  }

  private IvrPlatformConfigDto.AvInput getAvInputByName(String streamName) {
    // Returns the first input with that name, or null; StringUtil.areEqual is used so a null name
    // can be compared.
    return platformConfig.avInputs.stream().filter(s -> StringUtil.areEqual(streamName, s.name)).findFirst().orElse(null);
  }

  private void configureWmicStream(IvrPlatformType ivrPlatform) {
    // A LOCAL_AUDIO input named wmic, created with no address.
    IvrPlatformConfigDto.AvInput wmic = createAvInput(ivrPlatform, "wmic", IvrChannelAdto.ChannelType.LOCAL_AUDIO, null, null);
    platformConfig.avInputs.add(wmic);
  }

  private void configureWirelessMics(WirelessMics wmicConfig) {
    // Replaces any earlier mute config. configureWmicMuteRule appends to this list, so it must be
    // created before the per-mic calls below.
    IvrBehaviourConfigDto.MuteConfigDto muteConfig = new IvrBehaviourConfigDto.MuteConfigDto();
    muteConfig.muteRules = new ArrayList<>();
    behaviour.muteConfig = muteConfig;
    WMICRecordingPolicy recordPolicy = wmicConfig.recordingPolicy;
    // In ALL_AUDIO mode, every input whose primary or live-view stream has audio not explicitly
    // false gets a rule over all subchannels (mask -1). The wmic input matches too when its flags
    // allow.
    if (wmicConfig.muteConfig == WirelessMics.MuteConfig.ALL_AUDIO) {
      platformConfig.avInputs.stream()
          .filter(s -> ((s.primary != null && !Boolean.FALSE.equals(s.primary.audio))
              || (s.liveView != null && !Boolean.FALSE.equals(s.liveView.audio))))
          .forEach(avinput -> {
            IvrBehaviourConfigDto.MuteRule rule = new IvrBehaviourConfigDto.MuteRule();
            rule.stream = avinput.name;
            rule.subchannelMask = -1;
            // With both mics the policy is the left mute sensor name, then " | ", then the right
            // one, so either button mutes.
            if (wmicConfig.leftWmicPresent && wmicConfig.rightWmicPresent) {
              rule.policy = String.format("%s | %s", CCPatrolUtil.getWmicMuteButtonSensorName("lmic"),
                  CCPatrolUtil.getWmicMuteButtonSensorName("rmic"));
            } else if (wmicConfig.leftWmicPresent) {
              rule.policy = CCPatrolUtil.getWmicMuteButtonSensorName("lmic");
            } else {
              rule.policy = CCPatrolUtil.getWmicMuteButtonSensorName("rmic");
            }
            behaviour.muteConfig.muteRules.add(rule);
          });
    }
    // Each present mic gets its own mute rule, record output and output rule; the fourth argument
    // tells each side whether its partner exists.
    if (wmicConfig.leftWmicPresent) {
      configureWmicOutput(true, recordPolicy, wmicConfig.rightWmicPresent, wmicConfig.muteConfig);
    }
    if (wmicConfig.rightWmicPresent) {
      configureWmicOutput(false, recordPolicy, wmicConfig.leftWmicPresent, wmicConfig.muteConfig);
    }
    // An optional extra channel records the wmic stream alone. It is hidden from live view and has
    // a fixed button position.
    if (wmicConfig.wmicAudioInSeparateFile) {
      IvrChannelConfigDto channelConfig = new IvrChannelConfigDto();
      channelConfig.name = "wmic";
      channelConfig.input = "wmic";
      channelConfig.record = true;
      channelConfig.liveView = false;
      IvrChannelConfigDto.ButtonLayout micButtonLayout = new IvrChannelConfigDto.ButtonLayout();
      micButtonLayout.type = ChannelPickerButtonType.BACK_PASSENGER;
      micButtonLayout.x = 0;
      micButtonLayout.y = 4;
      channelConfig.buttonLayout = micButtonLayout;
      behaviour.channels.add(channelConfig);
    }
  }

  /**
   * Adds an inverted GPIO output per mic, EDO4 for left and EDO0 for right, plus a behaviour rule
   * named after it that drives the output from the mic's record button and the recording state.
   */
  private void configureWmicOutput(boolean left, WMICRecordingPolicy policy, boolean other, WirelessMics.MuteConfig muteConfig) {
    configureWmicMuteRule(left, muteConfig);
    List<IvrPlatformConfigDto.Sensor> outputs = platformConfig.gpioOutputs;
    IvrPlatformConfigDto.Sensor wmicRecordOutput = new IvrPlatformConfigDto.Sensor();
    wmicRecordOutput.name = CCPatrolUtil.getWmicOutputName(left ? "lmic" : "rmic");
    wmicRecordOutput.displayName = (left ? "Left" : "Right") + " WMIC Record";
    wmicRecordOutput.data = left ? "EDO4" : "EDO0";
    wmicRecordOutput.activeWhenHigh = false;
    outputs.add(wmicRecordOutput);
    List<IvrBehaviourConfigDto.OutputConfigDto> rules = behaviour.gpioOutputs;
    IvrBehaviourConfigDto.OutputConfigDto outputRule = new IvrBehaviourConfigDto.OutputConfigDto();
    outputRule.name = wmicRecordOutput.name;

    String forceRecordExpr;
    // Automatic recording follows recording directly. startBothRecording with a partner toggles on
    // either record button; otherwise only this side's button toggles it.
    if (policy.automaticRecording) {
      forceRecordExpr = "recording";
    } else if (policy.startBothRecording && other) {
      forceRecordExpr = String.format(
          "toggle( %s | %s, !recording )",
          CCPatrolUtil.getWmicRecordButtonSensorName("lmic"),
          CCPatrolUtil.getWmicRecordButtonSensorName("rmic"));
    } else {
      forceRecordExpr = String.format("toggle( %s, !recording )", CCPatrolUtil.getWmicRecordButtonSensorName(left ? "lmic" : "rmic"));
    }
    // %1$s reuses the button name. For the left mic with automatic recording this yields
    // forcewmic(B,recording & !smoothdips(falling(B),1),!recording & !smoothdips(rising(B),1)),
    // where B is the left record button sensor name.
    outputRule.value = String.format("forcewmic(%s,%s & !smoothdips(falling(%1$s),1),!recording & !smoothdips(rising(%1$s),1))",
        CCPatrolUtil.getWmicRecordButtonSensorName(left ? "lmic" : "rmic"),
        forceRecordExpr);
    rules.add(outputRule);
  }

  /**
   * Builds the wmic stream mute rule for one side; the subchannel mask is 1 for left and 2 for
   * right.
   */
  private void configureWmicMuteRule(boolean left, WirelessMics.MuteConfig muteConfig) {
    String muteExpr;
    if (muteConfig == WirelessMics.MuteConfig.NOTHING) {
      muteExpr = "false";
    } else {
      muteExpr = CCPatrolUtil.getWmicMuteButtonSensorName(left ? "lmic" : "rmic");
    }
    // The literal name is lmic_record_btn or rmic_record_btn, and the rule mutes whenever it is
    // inactive.
    String recordingExpr = (left ? "lmic" : "rmic") + "_record_btn";
    String allWmicMuteExpr;
    // ALL_WMIC and ALL_AUDIO also mute this side from the partner's mute button; other modes
    // except NOTHING use only this side's button.
    if (muteConfig == WirelessMics.MuteConfig.ALL_WMIC || muteConfig == WirelessMics.MuteConfig.ALL_AUDIO) {
      allWmicMuteExpr = CCPatrolUtil.getWmicMuteButtonSensorName(left ? "rmic" : "lmic");
    } else {
      allWmicMuteExpr = "false";
    }
    IvrBehaviourConfigDto.MuteRule rule = new IvrBehaviourConfigDto.MuteRule();
    rule.stream = "wmic";
    rule.subchannelMask = (left ? 1 : 2);
    // With NOTHING on the left this gives false | false | !lmic_record_btn, so the left subchannel
    // is muted exactly when that input is inactive.
    rule.policy = String.format("%s | %s | !%s", muteExpr, allWmicMuteExpr, recordingExpr);
    behaviour.muteConfig.muteRules.add(rule);
  }

  private void configureSensors(CCVaultDeviceConfig ccpatrolConfig, RecordingPolicyBuilder policyBuilder) {
    Sensors inputs = ccpatrolConfig.sensors;
    List<VideoChannel> videoChannels = ccpatrolConfig.channels.videoChannels;
    WirelessMics wmicConfig = ccpatrolConfig.wirelessMics;

    // Disabled inputs are skipped but still use up their index.
    for (int i = 0; i < inputs.inputs.size(); i++) {
      GPIOInput gpioInput = inputs.inputs.get(i);
      if (!gpioInput.enabled) {
        continue;
      }
      // Named by list position, not by enabled count, so disabling input 1 leaves s0 and s2.
      String internalSensorName = "s" + i;
      IvrPlatformConfigDto.Sensor sensor = new IvrPlatformConfigDto.Sensor();
      sensor.name = internalSensorName;
      sensor.displayName = gpioInput.name;
      // Positions 0 to 3 map to pins DI1 to DI4; inputs past the fourth get no data from this
      // switch.
      switch (i) {
        case 0:
          sensor.data = "DI1";
          break;
        case 1:
          sensor.data = "DI2";
          break;
        case 2:
          sensor.data = "DI3";
          break;
        case 3:
          sensor.data = "DI4";
          break;
      }
      // activation is non-null after sanitizing, and anything other than HIGH, LOW included, means
      // active-low.
      sensor.activeWhenHigh = gpioInput.activation == GPIOInput.ActivationState.HIGH;
      platformConfig.gpioInputs.add(sensor);
      // View-change rules fire on the sensor's rising or falling edge. getDefaultViewCameraName
      // returns null when the chosen channel does not exist.
      if (gpioInput.liveViewOnActivate != GPIOInput.ChannelSelection.NONE) {
        IvrBehaviourConfigDto.AutoViewChangeRuleDto risingRule = new IvrBehaviourConfigDto.AutoViewChangeRuleDto();
        risingRule.event = "rising(" + internalSensorName + ")";
        risingRule.view = getDefaultViewCameraName(videoChannels, gpioInput.liveViewOnActivate);
        behaviour.autoViewChange.rules.add(risingRule);
      }
      if (gpioInput.liveViewOnDeactivate != GPIOInput.ChannelSelection.NONE) {
        IvrBehaviourConfigDto.AutoViewChangeRuleDto fallingRule = new IvrBehaviourConfigDto.AutoViewChangeRuleDto();
        fallingRule.event = "falling(" + internalSensorName + ")";
        fallingRule.view = getDefaultViewCameraName(videoChannels, gpioInput.liveViewOnDeactivate);
        behaviour.autoViewChange.rules.add(fallingRule);
      }
      // Status text adds a gpio element, with a leading space, to all three displays.
      if (StringUtil.isNotEmptyIncludingWhitespace(gpioInput.statusBarText)) {
        IvrBurninConfig.IvrBurninElement burnin = new IvrBurninConfig.IvrBurninElement();
        burnin.type = "gpio";
        burnin.input = internalSensorName;
        burnin.text = gpioInput.statusBarText;
        behaviour.burnin.addSpace();
        addBurninElement(burnin);
        behaviour.statusDisplay.addSpace();
        behaviour.statusDisplay.elements.add(burnin);
      }
      // Sanitizing defaults recordingAction to NONE, so this call is made for every enabled input.
      policyBuilder.addSensorAction(internalSensorName, gpioInput.recordingAction.getIvrRecordingAction());
    }
    // GPS and wmic sensors are appended after the numbered inputs in gpioInputs.
    configureGpsSensor(inputs.gpsSpeed, policyBuilder);
    if (wmicConfig.leftWmicPresent) {
      configureWmicSensor(true, wmicConfig.recordingPolicy, policyBuilder);
    }
    if (wmicConfig.rightWmicPresent) {
      configureWmicSensor(false, wmicConfig.recordingPolicy, policyBuilder);
    }
  }

  /**
   * Each mic adds three inverted inputs, carrier detect, record button and mute button, on EDI5 to
   * EDI7 for left and EDI1 to EDI3 for right.
   */
  private void configureWmicSensor(boolean left, WMICRecordingPolicy recordingPolicy, RecordingPolicyBuilder policyBuilder) {
    String wmicName = left ? "lmic" : "rmic";
    List<IvrPlatformConfigDto.Sensor> gpioInputs = platformConfig.gpioInputs;
    IvrPlatformConfigDto.Sensor carrierDetect = new IvrPlatformConfigDto.Sensor();
    carrierDetect.name = CCPatrolUtil.getWmicCarrierDetectSensorName(wmicName);
    carrierDetect.displayName = wmicName + " Carrier Detect";
    carrierDetect.data = left ? "EDI5" : "EDI1";
    carrierDetect.activeWhenHigh = false;
    gpioInputs.add(carrierDetect);

    IvrPlatformConfigDto.Sensor recordButton = new IvrPlatformConfigDto.Sensor();
    recordButton.name = CCPatrolUtil.getWmicRecordButtonSensorName(wmicName);
    recordButton.displayName = wmicName + " Record Button";
    recordButton.data = left ? "EDI6" : "EDI2";
    recordButton.activeWhenHigh = false;
    gpioInputs.add(recordButton);
    // Recording starts when either mic's record button rises while recording is off. The stop
    // condition on the falling edge is added only with autoStopRecording.
    policyBuilder.addAutoStartCondition(String.format("(rising(%s) & !smoothdips(recording,1))", recordButton.name));
    if (recordingPolicy.autoStopRecording) {
      policyBuilder.addAutoStopCondition(String.format("falling(%s)", recordButton.name));
    }
    IvrPlatformConfigDto.Sensor muteButton = new IvrPlatformConfigDto.Sensor();
    muteButton.name = CCPatrolUtil.getWmicMuteButtonSensorName(wmicName);
    muteButton.displayName = wmicName + " Mute Button";
    muteButton.data = left ? "EDI7" : "EDI3";
    muteButton.activeWhenHigh = false;
    gpioInputs.add(muteButton);
    // Adds a wmic element labelled l or r to burnin and jsonBurnin only, not to the status
    // display.
    addWmicToBurnin(left ? "lmic" : "rmic", left ? "l" : "r");
  }

  private void configureGpsSensor(GpsSpeed gpsSpeed, RecordingPolicyBuilder policyBuilder) {
    // Skipped only when speed is hidden and the action is NONE; either one alone still creates the
    // sensor.
    if (!gpsSpeed.showSpeed && gpsSpeed.recordingAction.getIvrRecordingAction() == IvrSensorAdto.RecordingAction.NONE) {
      return;
    }

    IvrPlatformConfigDto.Sensor gpsSpeedSensor = new IvrPlatformConfigDto.Sensor();
    gpsSpeedSensor.name = "gps_spd";
    gpsSpeedSensor.displayName = "GPS Speed";
    gpsSpeedSensor.data = "GPS_SPD";
    // name() gives the enum constant, such as MPH, the default set when sanitizing creates the GPS
    // section.
    gpsSpeedSensor.units = gpsSpeed.speedUnits.name();
    platformConfig.gpioInputs.add(gpsSpeedSensor);
    // The action is keyed by a comparison expression, for example gps_spd > 30 for a threshold of
    // 30. It is added even when the action is NONE, provided showSpeed is set.
    policyBuilder.addSensorAction(String.format("%s > %s", "gps_spd", gpsSpeed.thresholdSpeed), gpsSpeed.recordingAction.getIvrRecordingAction());

    if (gpsSpeed.showSpeed) {
      IvrBurninConfig.IvrBurninElement burnin = new IvrBurninConfig.IvrBurninElement();
      burnin.type = "gauge";
      burnin.input = "gps_spd";
      // %% escapes to a literal %, so for MPH with the default enum toString the gauge format
      // becomes %.1fMPH.
      burnin.text = String.format("%%.1f%s", gpsSpeed.speedUnits);
      burnin.offText = "";
      behaviour.burnin.addSpace();
      addBurninElement(burnin);
      behaviour.statusDisplay.addSpace();
      behaviour.statusDisplay.elements.add(burnin);
    }
  }

  private void addWmicToBurnin(String name, String text) {
    IvrBurninConfig.IvrBurninElement burnin = new IvrBurninConfig.IvrBurninElement();
    burnin.type = "wmic";
    burnin.input = name;
    burnin.text = text;
    behaviour.burnin.addSpace();
    addBurninElement(burnin);
  }

  /**
   * Ignition rules: idle shutdown happens when at_base holds and ignition is off, forced shutdown
   * when ignition is off. Config minutes become seconds, so 5 becomes 300. Without an ignition
   * sensor these fields stay unset.
   */
  private void applyShutdownConfig(PowerManagement powerManagement, String ignitionSensorName, String vbatSensorName) {
    IvrBehaviourConfigDto.IvrAutoShutdownConfigDto shutdownConfig = new IvrBehaviourConfigDto.IvrAutoShutdownConfigDto();
    if (ignitionSensorName != null) {
      shutdownConfig.idleShutdownExpression = String.format("%s & !%s", "at_base", ignitionSensorName);
      shutdownConfig.idleIgnitionOffTime = powerManagement.systemIdleIgnitionShutdown * 60;
      shutdownConfig.immediateIgnitionOffExpression = String.format("!%s", ignitionSensorName);
      shutdownConfig.immediateIgnitionOffTime = powerManagement.systemForceIgnitionShutdown * 60;
    }
    if (vbatSensorName != null) {
      double decimalVoltage = powerManagement.systemBatteryVoltageShutdown;
      // Values of 1000 and above are taken as millivolts. For example, 11500 becomes 11.50 V, while
      // 11.5 stays as volts.
      if (decimalVoltage >= 1000) {
        decimalVoltage = decimalVoltage / 1000;
      }
      // %.2f rounds to two places, so 11.5 gives smoothspikes(V < 11.50, 5), where V is the
      // battery sensor name.
      shutdownConfig.immediateShutdownExpression = String.format("smoothspikes(%s < %.2f, 5)", vbatSensorName, decimalVoltage);
    }
    behaviour.autoShutdown = shutdownConfig;
  }

  private void applyNetworkConfiguration(NetworkPolicy networkPolicy, List<WifiConfigAdto> incarWifiConfigs) {
    // Vault access points come first and in-car entries are appended after them, all ending up in
    // platformConfig.wifiConfigs.
    ArrayList<WifiConfigAdto> wifiConfigs = new ArrayList<>();
    for (WifiAccessPoint ccvaultAccessPoint : networkPolicy.wifiAccessPoints) {
      // An entry with null security is skipped with a warning rather than stopping construction.
      if (ccvaultAccessPoint.security == null) {
        LOG.warn("Invalid security type provided for WiFi with SSID %s", ccvaultAccessPoint.ssid);
        continue;
      }

      WifiConfigAdto config = new WifiConfigAdto();
      config.ssid = ccvaultAccessPoint.ssid;
      config.key = ccvaultAccessPoint.password;
      switch (ccvaultAccessPoint.security) {
        case wpa2:
          config.type = WifiConfigAdto.WifiType.WPA2PSK;
          break;
        case none:
          config.type = WifiConfigAdto.WifiType.NONE;
          break;
      }
      // Vault entries are tagged VAULT; appended in-car entries keep whatever source they already
      // carry.
      config.source = WifiConfigAdto.Source.VAULT;
      wifiConfigs.add(config);
    }
    if (incarWifiConfigs != null) {
      wifiConfigs.addAll(incarWifiConfigs);
    }
    platformConfig.wifiConfigs = wifiConfigs;
    IvrBehaviourConfigDto.NetworkPolicyConfigDto networkPolicyConfig = new IvrBehaviourConfigDto.NetworkPolicyConfigDto();
    networkPolicyConfig.lanNetworks = Collections.singletonList(String.format(CAMERA_ADDRESS_FORMAT, 0));
    networkPolicyConfig.vds = new ArrayList<>();
    networkPolicyConfig.allowIncarWifiConfig = networkPolicy.allowIncarWifiConfig;
    IvrBehaviourConfigDto.NetworkStatePollerDto poller = new IvrBehaviourConfigDto.NetworkStatePollerDto();
    poller.type = "LOCAL";
    networkPolicyConfig.sources = Collections.singletonList(poller);

    // The WIFI policy always connects, replicates and uploads, while the WAN policy below does so
    // only with allowLanUpload. Both take autoUploadAtBase from the vault policy.
    IvrBehaviourConfigDto.VdsPolicyDto wifiPolicy = new IvrBehaviourConfigDto.VdsPolicyDto();
    wifiPolicy.connect = true;
    wifiPolicy.replicate = true;
    wifiPolicy.atBase = true;
    wifiPolicy.upload = true;
    wifiPolicy.autoUploadAtBase = networkPolicy.autoUploadAtBase;
    IvrBehaviourConfigDto.NetworkStatusSpecification wifiStatusSpec = new IvrBehaviourConfigDto.NetworkStatusSpecification();
    wifiStatusSpec.names = Collections.singletonList("WIFI");
    wifiPolicy.networks = wifiStatusSpec;
    networkPolicyConfig.vds.add(wifiPolicy);

    IvrBehaviourConfigDto.VdsPolicyDto defaultPolicy = new IvrBehaviourConfigDto.VdsPolicyDto();
    defaultPolicy.connect = networkPolicy.allowLanUpload;
    defaultPolicy.replicate = networkPolicy.allowLanUpload;
    // The chained assignment sets both atBase and upload to allowLanUpload.
    defaultPolicy.atBase = defaultPolicy.upload = networkPolicy.allowLanUpload;
    defaultPolicy.autoUploadAtBase = networkPolicy.autoUploadAtBase;
    IvrBehaviourConfigDto.NetworkStatusSpecification defaultStatusSpec = new IvrBehaviourConfigDto.NetworkStatusSpecification();
    defaultStatusSpec.names = Collections.singletonList("WAN");
    defaultPolicy.networks = defaultStatusSpec;
    networkPolicyConfig.vds.add(defaultPolicy);
    behaviour.networkPolicy = networkPolicyConfig;
  }

  /**
   * Returns a non-null config with the sections and enum fields used by the constructor filled in:
   * LOW activation, NONE actions, views and channel audio, OFF prerecord, NOTHING mute, and empty
   * lists.
   */
  private CCVaultDeviceConfig sanitizeCCVaultDeviceConfig(CCVaultDeviceConfig config) {
    if (config == null) {
      config = new CCVaultDeviceConfig();
    }
    if (StringUtil.isEmpty(config.agencyAdminPassword)) {
      // Only a warning; construction continues without it.
      LOG.warn("No agency admin password has been provided to CC Patrol");
    }
    if (config.powerManagement == null) {
      config.powerManagement = new PowerManagement();
    }
    if (config.networkPolicy == null) {
      config.networkPolicy = new NetworkPolicy();
    }
    if (config.networkPolicy.wifiAccessPoints == null) {
      config.networkPolicy.wifiAccessPoints = new ArrayList<>();
    }
    if (config.preRecordingSettings == null) {
      config.preRecordingSettings = new PreRecordingSettings();
    }
    if (config.preRecordingSettings.prerecordTime == null) {
      config.preRecordingSettings.prerecordTime = PreRecordingSettings.PrerecordTime.OFF;
    }
    if (config.channels == null) {
      config.channels = new Channels();
    }
    if (config.channels.videoChannels == null) {
      config.channels.videoChannels = new ArrayList<>();
    }
    for (VideoChannel videoChannel : config.channels.videoChannels) {
      if (videoChannel.audio == null) {
        videoChannel.audio = VideoChannel.AudioSource.NONE;
      }
    }
    if (config.wirelessMics == null) {
      config.wirelessMics = new WirelessMics();
    }
    if (config.wirelessMics.muteConfig == null) {
      config.wirelessMics.muteConfig = WirelessMics.MuteConfig.NOTHING;
    }
    if (config.wirelessMics.recordingPolicy == null) {
      config.wirelessMics.recordingPolicy = new WMICRecordingPolicy();
    }
    if (config.sensors == null) {
      config.sensors = new Sensors();
    }
    if (config.sensors.inputs == null) {
      config.sensors.inputs = new ArrayList<>();
    }
    for (GPIOInput gpioInput : config.sensors.inputs) {
      if (gpioInput.recordingAction == null) {
        gpioInput.recordingAction = CCVaultRecordingAction.NONE;
      }
      if (gpioInput.activation == null) {
        gpioInput.activation = GPIOInput.ActivationState.LOW;
      }
      if (gpioInput.liveViewOnActivate == null) {
        gpioInput.liveViewOnActivate = GPIOInput.ChannelSelection.NONE;
      }
      if (gpioInput.liveViewOnDeactivate == null) {
        gpioInput.liveViewOnDeactivate = GPIOInput.ChannelSelection.NONE;
      }
    }
    // A missing GPS section gets MPH and NONE. An existing one is used as it is, so its units and
    // recording action must already be set.
    if (config.sensors.gpsSpeed == null) {
      GpsSpeed gpsSpeed = new GpsSpeed();
      gpsSpeed.speedUnits = GpsSpeed.SpeedUnits.MPH;
      gpsSpeed.recordingAction = CCVaultRecordingAction.NONE;
      config.sensors.gpsSpeed = gpsSpeed;
    }
    return config;
  }

  /**
   * Maps CHANNELn to the n-th channel whose type is not NONE. For [A GPCF, B NONE, C GPCR],
   * CHANNEL2 gives C and CHANNEL3 gives null; NONE and any other selection also give null.
   */
  private static String getDefaultViewCameraName(List<VideoChannel> videoChannels, GPIOInput.ChannelSelection channelName) {
    String[] channels = videoChannels.stream().filter(c -> c.type != VideoChannel.CameraType.NONE).map(c -> c.name)
        .toArray(String[]::new);
    switch (channelName) {
      case CHANNEL1:
        return channels.length < 1 ? null : channels[0];
      case CHANNEL2:
        return channels.length < 2 ? null : channels[1];
      case CHANNEL3:
        return channels.length < 3 ? null : channels[2];
      case CHANNEL4:
        return channels.length < 4 ? null : channels[3];
      default:
        return null;
    }
  }

  public IvrConfigContainer getConfig() {
    // Wraps the current platformConfig, behaviour, id and jsonOverrides in a new container on each
    // call.
    return new IvrConfigContainer(platformConfig, behaviour, id, jsonOverrides);
  }

  private static void logJson(String name, Object obj) {
    // Builds a tree first so secrets can be masked before the text is logged.
    JsonElement tree = GSON_FOR_LOGGING.toJsonTree(obj);
    maskSecrets(tree);
    LOG.info("%s: %s", name, JsonElementUtil.toString(GSON_FOR_LOGGING, tree));
  }

  // Replaces password and key values so they do not end up in the log
  private static void maskSecrets(JsonElement element) {
    // Walks objects and arrays recursively and edits the tree in place. A key matches when its
    // lowercase form contains password or equals key. Only a primitive value under a matching key
    // is replaced; an object or array there is searched instead.
    if (element.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
        String key = entry.getKey().toLowerCase();
        if ((key.contains("password") || key.equals("key")) && entry.getValue().isJsonPrimitive()) {
          entry.setValue(new JsonPrimitive("***"));
        } else {
          maskSecrets(entry.getValue());
        }
      }
    } else if (element.isJsonArray()) {
      for (JsonElement child : element.getAsJsonArray()) {
        maskSecrets(child);
      }
    }
  }

}
