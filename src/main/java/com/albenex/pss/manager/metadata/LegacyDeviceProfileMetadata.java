/*
 * Flattens a device profile into a single set of public fields for a client identified by a
 * compatibility version. The constructor first sets hard-coded defaults, plus a resolution and
 * codec chosen by device family. If the profile has a parsed configuration, it then overwrites
 * fields from exactly one family section, merges the override text, filters gestures by
 * compatibility version and derives four boolean settings from the gestures that remain. The
 * static family check lets callers decide whether a profile's family can be offered at a given
 * compatibility version.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.LegacyGestures;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;
import java.util.stream.Collectors;

public class LegacyDeviceProfileMetadata {

    public String name;
    public DeviceProfileFamily family;
    public UUID uuid;
    public int globalVersion;
    public int priority;

    public boolean alarmOnStorageFull;
    public boolean alarmOnLowBattery;
    public boolean alarmOnStartStopRecording;
    /**
     * Copied only from the vb400 or vb sections; otherwise it stays 0.
     */
    public int alarmWhileRecordingPeriod;
    public boolean hideAllLeds;
    public boolean frontLedsEnabled;
    public boolean usbLedsEnabled;
    public boolean suspendLedEnabled;
    public boolean usbBuzzerEnabled;
    public boolean prerecordLedEnabled;
    public boolean hushModeAlarmsEnabled;
    public DeviceLedPatternSettings ledPatternSettings;
    public RecordingAlarmSettings recordingAlarmSettings;
    public boolean burnInDateTime;
    public boolean overwriteFootageWhenFull;
    public int prerecordSeconds;
    public boolean recordAudio;
    public boolean gpsEnabled;
    /**
     * Set only from the vb section, so VB_400 configurations keep the default false.
     */
    public boolean audioConsentRequired;
    public boolean prerecordAudio;
    public boolean streamingOnly;
    public boolean prerecordVideo;
    public int maxRecordingFileDurationSeconds;
    public int postrecordSeconds;
    public int suppressRecordingMs;
    public boolean allowRecordingInHushMode;

    public boolean audioInitiallyMuted;

    // YA
    public int yaHolsterAwareCount;
    public boolean yaHolsterAwarePool;

    // PAR settings
    public boolean parEnabled;
    public int parDelaySeconds;
    public int parBeaconTimeoutMs;
    public int parSensitivityRangeRssi;

    // CAC (mobile App) settings
    public boolean companionAppEnabled;
    public boolean companionAppBluetooth;
    public boolean companionAppEnableAgentLocation;
    public boolean companionAppEnableAgentLiveStream;

    // radio
    public DeviceBluetoothRadioType bluetoothRadioType;
    public boolean radioEmergencyActivatesRecordings;

    // idle settings
    public int idleOffSinceChargerSecs;
    public DeviceProfileIdleBehaviour idleBehaviour;

    // video
    public DeviceProfileVideoResolution videoResolution;
    public DeviceProfileVideoOptimisation videoOptimisation;
    public DeviceProfileVideoEncoder videoEncoder;
    public int frameRate;
    /**
     * Set only from the vb section; otherwise it stays false.
     */
    public boolean enhancedNightVision;

    // audio
    public DeviceProfileAudioCodec audioCodec;
    public DeviceProfileAudioProfile audioProfile;

    // BW settings
    public String externalAppServer;

    public DeviceModeSettings deviceModeSettings;

    public GesturesAdto gestures;
    public DeviceProfileButtonTiming holdTiming;
    public DeviceProfileButtonTiming doubleClickTiming;
    /**
     * Built by setSplitSettingOverrides as the properties text followed by one json= line per JSON
     * line; stays null when the profile has no parsed configuration.
     */
    public String settingOverrides;

    // legacy settings derived from gestures
    public boolean singleButtonRecordControl;
    public boolean holdToStopRecording;

    /**
     * Derived from the filtered gestures together with the two fields above; all four stay false
     * when there is no parsed configuration.
     */
    public boolean bookmarkOnClick;
    public boolean hideLedsOnHold;

    /**
     * Boxed so it can be null: it is set only when the vb400 section uses a TETRA radio, and stays
     * null for every other radio type and every other section.
     */
    public Boolean tetraRadioEmergencyActivatesRecordings;

    protected LegacyDeviceProfileMetadata() {
    }

    /**
     * compatVersion decides which gestures are kept. The profile's family must be non-null,
     * because switching on a null enum throws NullPointerException.
     */
    public LegacyDeviceProfileMetadata(DeviceProfile profile, int compatVersion) {
        name = profile.getName();
        family = profile.getFamily();
        uuid = profile.getUuid();
        globalVersion = profile.getGlobalVersion();
        priority = profile.getPriority();

        // Initialise with defaults
        alarmOnStorageFull = true;
        alarmOnLowBattery = true;
        alarmOnStartStopRecording = true;
        burnInDateTime = true;
        recordAudio = true;
        prerecordAudio = true;
        prerecordVideo = true;
        parDelaySeconds = 120;
        suppressRecordingMs = 750;
        parSensitivityRangeRssi = -120;
        idleBehaviour = DeviceProfileIdleBehaviour.STANDBY;
        maxRecordingFileDurationSeconds = 1800;
        holdTiming = DeviceProfileButtonTiming.NORMAL;
        doubleClickTiming = DeviceProfileButtonTiming.NORMAL;
        parBeaconTimeoutMs = 300000; // 5 minutes
        audioProfile = DeviceProfileAudioProfile.OUTDOOR;

        // Family defaults: VB gets FULL_HD with no codec, VB_400 and V500 get FULL_HD with AAC,
        // and any other family gets HIGH; audioCodec stays null outside VB_400 and V500 unless the
        // vb400 section sets it.
        switch (family) {
        case VB: {
            videoResolution = DeviceProfileVideoResolution.FULL_HD;
            break;
        }
        case VB_400:
        case V500: {
            videoResolution = DeviceProfileVideoResolution.FULL_HD;
            audioCodec = DeviceProfileAudioCodec.AAC;
            break;
        }
        default:
            videoResolution = DeviceProfileVideoResolution.HIGH;
            break;
        }

        frameRate = 25;
        enhancedNightVision = false;
        frontLedsEnabled = true;
        usbLedsEnabled = true;
        gpsEnabled = false;
        suspendLedEnabled = true;
        // Default gestures for the family; a configuration section may replace them, and they are
        // filtered by compatibility version only when a parsed configuration exists.
        gestures = GesturesAdto.getDefaultGestures(family);
        audioConsentRequired = false;
        usbBuzzerEnabled = true;
        prerecordLedEnabled = true;
        hushModeAlarmsEnabled = false;
        deviceModeSettings = DeviceModeSettings.getDefaultDeviceModeSettings();
        ledPatternSettings = DeviceLedPatternSettings.getDefault();
        recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();
        allowRecordingInHushMode = true;
        videoOptimisation = DeviceProfileVideoOptimisation.BALANCED;
        videoEncoder = DeviceProfileVideoEncoder.H264;
        externalAppServer = "";
        bluetoothRadioType = DeviceBluetoothRadioType.NONE;

        DeviceProfileConfiguration pc = profile.getParsedConfiguration();

        if (pc == null) {
            // Without a parsed configuration the defaults stand as set: gestures are not filtered,
            // settingOverrides stays null and the four gesture-derived flags stay false.
            return;
        }

        // Runs before the family sections, so the overrides are recorded whichever section, if
        // any, is present.
        setSplitSettingOverrides(pc.jsonOverrides, pc.settingsOverrides);

        // Only one section is used, checked in the order vb400, vb, vt, bw; if several are set,
        // the later ones are ignored.
        if (pc.vb400 != null) {
            alarmOnStorageFull = pc.vb400.alarmOnStorageFull;
            alarmOnLowBattery = pc.vb400.alarmOnLowBattery;
            alarmOnStartStopRecording = pc.vb400.alarmOnStartStopRecording;
            alarmWhileRecordingPeriod = pc.vb400.alarmWhileRecordingPeriod;
            hushModeAlarmsEnabled = pc.vb400.hushModeAlarmsEnabled;
            hideAllLeds = pc.vb400.hideAllLeds;
            frontLedsEnabled = pc.vb400.frontLedsEnabled;
            usbLedsEnabled = pc.vb400.usbLedsEnabled;
            suspendLedEnabled = pc.vb400.suspendLedEnabled;
            usbBuzzerEnabled = pc.vb400.usbBuzzerEnabled;
            prerecordLedEnabled = pc.vb400.prerecordLedEnabled;
            ledPatternSettings = pc.vb400.ledPatternSettings;
            recordingAlarmSettings = pc.vb400.recordingAlarmSettings;
            burnInDateTime = pc.vb400.burnInDateTime;
            overwriteFootageWhenFull = pc.vb400.overwriteFootageWhenFull;
            prerecordSeconds = pc.vb400.prerecordSeconds;
            recordAudio = pc.vb400.recordAudio;
            gpsEnabled = pc.vb400.gpsEnabled;
            prerecordAudio = pc.vb400.prerecordAudio;
            streamingOnly = pc.vb400.streamingOnly;
            prerecordVideo = pc.vb400.prerecordVideo;
            maxRecordingFileDurationSeconds = pc.vb400.maxRecordingFileDurationSeconds;
            postrecordSeconds = pc.vb400.postrecordSeconds;
            allowRecordingInHushMode = pc.vb400.allowRecordingInHushMode;
            audioInitiallyMuted = pc.vb400.audioInitiallyMuted;
            idleOffSinceChargerSecs = pc.vb400.idleOffSinceChargerSecs;
            idleBehaviour = pc.vb400.idleBehaviour;
            yaHolsterAwareCount = pc.vb400.yaHolsterAwareCount;
            yaHolsterAwarePool = pc.vb400.yaHolsterAwarePool;
            parEnabled = pc.vb400.parEnabled;
            parDelaySeconds = pc.vb400.parDelaySeconds;
            parBeaconTimeoutMs = pc.vb400.parBeaconTimeoutMs;
            parSensitivityRangeRssi = pc.vb400.parSensitivityRangeRssi;
            // The configuration stores an app type and a connection method, and here they collapse
            // to booleans: any app type other than COMPANION_APP reads as disabled, and any method
            // other than BLUETOOTH reads as false.
            companionAppEnabled = pc.vb400.mobileAppEnabled == MobileAppType.COMPANION_APP;
            companionAppBluetooth = pc.vb400.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH;
            companionAppEnableAgentLocation = pc.vb400.companionAppEnableAgentLocation;
            companionAppEnableAgentLiveStream = pc.vb400.companionAppEnableAgentLiveStream;
            suppressRecordingMs = pc.vb400.suppressRecordingMs;
            videoResolution = pc.vb400.videoResolution;
            videoOptimisation = pc.vb400.videoOptimisation;
            videoEncoder = pc.vb400.videoEncoder;
            frameRate = pc.vb400.frameRate;
            audioCodec = pc.vb400.audioCodec;
            audioProfile = pc.vb400.audioProfile;
            deviceModeSettings = pc.vb400.deviceModeSettings;
            holdTiming = pc.vb400.holdTiming;
            doubleClickTiming = pc.vb400.doubleClickTiming;
            // Assigns the section's own GesturesAdto object, so the unsupported-gesture filter
            // below also replaces the list held by that section object.
            gestures = pc.vb400.gestures;

            bluetoothRadioType = pc.vb400.bluetoothRadioType;
            radioEmergencyActivatesRecordings = pc.vb400.radioEmergencyActivatesRecordings;
            tetraRadioEmergencyActivatesRecordings = pc.vb400.bluetoothRadioType == DeviceBluetoothRadioType.TETRA ? pc.vb400.radioEmergencyActivatesRecordings : null;

        }
        else if (pc.vb != null) {
            // The vb section covers fewer fields than vb400, so PAR, companion app, codec, audio
            // profile, encoder, optimisation and button timing fields keep their defaults.
            alarmOnStorageFull = pc.vb.alarmOnStorageFull;
            alarmOnLowBattery = pc.vb.alarmOnLowBattery;
            alarmOnStartStopRecording = pc.vb.alarmOnStartStopRecording;
            alarmWhileRecordingPeriod = pc.vb.alarmWhileRecordingPeriod;
            hushModeAlarmsEnabled = pc.vb.hushModeAlarmsEnabled;
            hideAllLeds = pc.vb.hideAllLeds;
            frontLedsEnabled = pc.vb.frontLedsEnabled;
            usbLedsEnabled = pc.vb.usbLedsEnabled;
            suspendLedEnabled = pc.vb.suspendLedEnabled;
            usbBuzzerEnabled = pc.vb.usbBuzzerEnabled;
            prerecordLedEnabled = pc.vb.prerecordLedEnabled;
            ledPatternSettings = pc.vb.ledPatternSettings;
            recordingAlarmSettings = pc.vb.recordingAlarmSettings;
            burnInDateTime = pc.vb.burnInDateTime;
            overwriteFootageWhenFull = pc.vb.overwriteFootageWhenFull;
            prerecordSeconds = pc.vb.prerecordSeconds;
            recordAudio = pc.vb.recordAudio;
            gpsEnabled = pc.vb.gpsEnabled;
            audioConsentRequired = pc.vb.audioConsentRequired;
            prerecordAudio = pc.vb.prerecordAudio;
            streamingOnly = pc.vb.streamingOnly;
            idleOffSinceChargerSecs = pc.vb.idleOffSinceChargerSecs;
            videoResolution = pc.vb.videoResolution;
            frameRate = pc.vb.frameRate;
            enhancedNightVision = pc.vb.enhancedNightVision;
            deviceModeSettings = pc.vb.deviceModeSettings;
            gestures = pc.vb.gestures;
        } else if (pc.vt != null) {
            // The vt and bw sections set only a few fields; everything else keeps its default,
            // including the family's default gestures.
            recordAudio = pc.vt.recordAudio;
            streamingOnly = pc.vt.streamingOnly;
            burnInDateTime = pc.vt.burnInDateTime;
        }
        else if (pc.bw != null) {
            externalAppServer = pc.bw.externalAppServer;
        }

        // Defaults in absence of any other direction
        if (gestures == null) {
            // A section may carry null gestures; falling back here gives the filter below a
            // gestures object to work on.
            gestures = GesturesAdto.getDefaultGestures(family);
        }

        // Remove unsupported gestures
        gestures.gestures = gestures.gestures
                .stream()
                .filter(g -> isSupportedGesture(g, compatVersion))
                .collect(Collectors.toList());

        // Derive legacy settings
        final LegacyGestures lg = DeviceProfileConfiguration.getLegacyGestures(gestures);
        // The flags are read from the filtered list, so a gesture dropped for this compatVersion
        // cannot set them.
        singleButtonRecordControl = lg.getSingleButtonRecordControl();
        holdToStopRecording = lg.getHoldToStopRecording();
        bookmarkOnClick = lg.getBookmarkOnClick();
        hideLedsOnHold = lg.getHideLedsOnHold();
    }

    /**
     * Rejects malformed gestures first, then decides by action. For example, PAIR_PERIPHERAL is
     * kept at compatVersion 4 but dropped at 3, safety-mode actions need 6, NO_OP is always
     * dropped, and any action not listed needs 7.
     */
    private boolean isSupportedGesture(GestureAdto gesture, final int compatVersion) {
        if (!GesturesAdto.isWellFormedGesture(gesture)) {
            return false;
        }

        switch (gesture.action) {
        case START_RECORDING: // truisms - supported by all
        case STOP_RECORDING:
        case TOGGLE_RECORDING:
        case SHUTDOWN:
        case STATUS:
        case BOOKMARK:
        case ENTER_COVERT_MODE:
        case EXIT_COVERT_MODE:
        case TOGGLE_COVERT_MODE:
            return true;
        // These are also accepted at every compatibility version.
        case WAKE_WIRELESS:
        case START_WIRELESS:
        case STOP_WIRELESS:
        case TOGGLE_WIRELESS:
        case AUTHORIZE_AUDIO:
        case START_PRE_RECORD:
        case STOP_PRE_RECORD:
        case TOGGLE_PRE_RECORD:
        case BATTERY_STATUS:
            return true;
            // Bluetooth features
        case PAIR_PERIPHERAL:
        case BYPASS_PERIPHERAL_WARNING:
            return compatVersion >= 4;
        case ENTER_SAFETY_MODE:
        case EXIT_SAFETY_MODE:
        case TOGGLE_SAFETY_MODE:
            return compatVersion >= 6;
        case NO_OP:
            return false;
        default:
            // Any action not named above is kept only from compatVersion 7.
            return compatVersion >= 7;
        }
    }

    /**
     * Builds one text block: the properties text unchanged plus a newline, then each JSON line
     * prefixed with json= and followed by a newline. For example, properties a=1 with a JSON text
     * of two lines, { and }, gives the lines a=1, json={ and json=}. When both inputs are empty
     * the result is an empty string.
     */
    private void setSplitSettingOverrides(final String json, final String properties) {
        final StringBuilder settingOverrides = new StringBuilder();

        if (!StringUtil.isEmpty(properties)) {
            settingOverrides.append(properties);
            settingOverrides.append("\n");
        }

        if (!StringUtil.isEmpty(json)) {
            // BufferedReader.readLine splits on \n, \r or \r\n and drops the terminator, so every
            // stored line ends with a single \n whatever the input used.
            try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    settingOverrides.append("json=" + line);
                    settingOverrides.append("\n");
                }
            } catch (IOException e) {
                // unexpected - should not occur as we are parsing a String directly
                throw new java.lang.Error(e);
            }
        }

        this.settingOverrides = settingOverrides.toString();
    }

    /**
     * Minimum compatibility version per family: VB always; VB_400, VT, BW and GENERIC from 3; M500
     * from 9; V700 from 10; V500 from 11; V200 from 12; M500E from 13; SVX from 14. For example,
     * compatVersion 10 accepts V700 but not V500.
     */
    public static boolean isSupportedFamily(DeviceProfileFamily family, final int compatVersion) {
        switch (family) {
        case VB:
            return true;
        case VB_400:
        case VT:
        case BW:
        case GENERIC:
            return compatVersion >= 3;
        case V500:
            return compatVersion >= 11;
        case M500:
            return compatVersion >= 9;
        case V700:
            return compatVersion >= 10;
        case V200:
            return compatVersion >= 12;
        case M500E:
            return compatVersion >= 13;
        case SVX:
            return compatVersion >= 14;
        }

        // Reached only for an enum constant not named in the switch; a null family instead throws
        // NullPointerException at the switch.
        throw new Error("Unknown device profile type");
    }
}
