/*
 * Owns the lifecycle of the single ONVIF encoder and answers the encoder's questions about RTSP
 * outputs, addresses and profiles. Settings reads (group regex, WS-Security interceptor) happen in
 * updateSettings. Starting and stopping the encoder is serialised on encoderLock.
 * configurationChanged reloads the settings, clears the authenticator and restarts the encoder
 * whenever RTSP settings or outputs change. Address helpers choose between the configured public
 * address, the host a client asked for, and the internal-to-external IP mapping of the init
 * settings.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.onvif.nvt.OnvifEncoder;
import com.albenex.pss.onvif.nvt.OnvifEncoderProfile;
import com.albenex.pss.onvif.nvt.OnvifEventSubscriptionManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.onvif.ver20.media.wsdl.MediaProfile;

/**
 * Runs the ONVIF network video transmitter that publishes the RTSP outputs: one OnvifEncoder on
 * the ONVIF port serving a profile per RTSP output address, the WS-Security check of requests
 * (OnvifAuthenticator), the event subscriptions, and the per-output stream configuration the
 * encoder describes to clients. The encoder is restarted when the RTSP settings or outputs change.
 *
 * The ONVIF service implementations the encoder publishes (device, media, events, search, replay,
 * recording, media2 ports) are registered with setServicePort, which nothing in this server calls;
 * the port getters return them once registered, and the encoder is only started when the device
 * and media ports are available. Stream parameters not held in the settings (audio channels,
 * sample and bit rates) are fixed per audio codec.
 */
public class OnvifLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();

    public static final String DEVICE_PORT = "device_service";
    public static final String MEDIA_PORT = "device_media_service";
    public static final String DEVICE_IO_PORT = "device_io_service";
    public static final String EVENT_PORT = "device_event_service";
    public static final String PULL_POINT_SUBSCRIPTION_PORT = "pull_point_subscription_service";
    public static final String SEARCH_PORT = "search_service";
    public static final String REPLAY_PORT = "replay_service";
    public static final String RECORDING_PORT = "recording_service";
    public static final String MEDIA2_PORT = "media2_service";

    /**
     * Checks WS-Security username tokens; it is fed user changes and cleared whenever the RTSP
     * configuration changes.
     */
    private final OnvifAuthenticator authenticator;
    private final OnvifEventSubscriptionManager subscriptions = new OnvifEventSubscriptionManager();
    /**
     * Guarded by its own monitor, because registration and lookups can happen on different
     * threads.
     */
    private final Map<String, Object> servicePorts = new HashMap<>();
    /**
     * Serialises encoder start and stop. Java monitors are re-entrant, so restartEncoder can call
     * stopEncoder while holding the lock.
     */
    private final Object encoderLock = new Object();
    private OnvifEncoder encoder;
    /**
     * Both are replaced whole by updateSettings and read without locking, hence volatile.
     */
    private volatile Pattern groupPattern;
    private volatile WSS4JInInterceptor wsInInterceptor;

    /**
     * updateSettings runs here, so the group pattern and interceptor exist before the first
     * encoder start in create.
     */
    private OnvifLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.authenticator = new OnvifAuthenticator(logic);
        updateSettings();
    }

    public static OnvifLogic create(Logic logic, PssServerListenerSet listeners) {
        OnvifLogic onvifLogic = new OnvifLogic(logic, listeners);
        // Registered before the first start, so configuration changes made from then on trigger a
        // restart.
        listeners.addServerListener(onvifLogic);
        // This may start nothing if the device and media ports are not yet registered. A later
        // setServicePort then retries.
        onvifLogic.restartEncoder();
        return onvifLogic;
    }

    public void shutdown() {
        // The listener is removed first, so a configuration change cannot restart the encoder
        // while it is being stopped.
        listeners.removeServerListener(this);
        stopEncoder();
        subscriptions.cancelEventSubscriptions();
    }

    public OnvifAuthenticator getAuthenticator() {
        return authenticator;
    }

    public OnvifEventSubscriptionManager subs() {
        return subscriptions;
    }

    /** Registers the implementation of one ONVIF service port (see the *_PORT names). */
    public void setServicePort(String name, Object portImplementation) {
        synchronized (servicePorts) {
            servicePorts.put(name, portImplementation);
        }
        // Only the device and media ports gate the encoder start. Registering either one while no
        // encoder runs retries the start, and a start that fails again leaves encoder null.
        if (DEVICE_PORT.equals(name) || MEDIA_PORT.equals(name)) {
            synchronized (encoderLock) {
                if (encoder == null) {
                    restartEncoder();
                }
            }
        }
    }

    private Object getServicePort(String name) {
        synchronized (servicePorts) {
            return servicePorts.get(name);
        }
    }

    public Object getDevicePort() { return getServicePort(DEVICE_PORT); }
    public Object getMediaPort() { return getServicePort(MEDIA_PORT); }
    public Object getDeviceIoPort() { return getServicePort(DEVICE_IO_PORT); }
    public Object getEventPort() { return getServicePort(EVENT_PORT); }
    public Object getPullPointSubscriptionPort() { return getServicePort(PULL_POINT_SUBSCRIPTION_PORT); }
    public Object getSearchPort() { return getServicePort(SEARCH_PORT); }
    public Object getReplayPort() { return getServicePort(REPLAY_PORT); }
    public Object getRecordingPort() { return getServicePort(RECORDING_PORT); }
    public Object getMedia2Port() { return getServicePort(MEDIA2_PORT); }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // User changes are forwarded without a restart; only RTSP changes restart the encoder.
        if (changes.updatedUserOrGroupMap != null && !changes.updatedUserOrGroupMap.isEmpty()) {
            authenticator.update(changes.updatedUserOrGroupMap);
        }
        if (changes.rtspSettingsUpdated || changes.rtspOutputsUpdated) {
            updateSettings();
            // Cleared after updateSettings so that cached authentication state from the old
            // settings is not reused.
            authenticator.clear();
            restartEncoder();
        }
    }

    private void updateSettings() {
        authenticator.updateAuthSettings();
        String regex = getSettings().get().getRtspGroupRegex();
        // The default pattern captures everything before the first dot, so "team.alpha" gives the
        // group "team".
        groupPattern = Pattern.compile(StringUtil.isEmpty(regex) ? "^([^.]+)" : regex);
        if (authenticator.requiresUserAuthentication()) {
            Map<String, Object> props = new HashMap<>();
            props.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
            // WSS4J calls this handler for each username token. When authentication is off, no
            // interceptor is offered and requests are not checked.
            props.put(ConfigurationConstants.PW_CALLBACK_REF, (CallbackHandler) this::handlePasswordCallbacks);
            wsInInterceptor = new WSS4JInInterceptor(props);
        } else {
            wsInInterceptor = null;
        }
    }

    private void handlePasswordCallbacks(Callback[] callbacks) {
        for (Callback callback : callbacks) {
            // Callbacks of any other type are left unhandled.
            if (callback instanceof WSPasswordCallback pc) {
                authenticator.authenticate(pc);
            }
        }
    }

    private void restartEncoder() {
        synchronized (encoderLock) {
            stopEncoder();
            // The old encoder is always stopped first. A new one is only started when streaming is
            // available and the RTSP server is enabled and licensed.
            if (!PssOptionalFeature.hasStreaming() || !getSettings().isRtspServerEnabledAndLicensed()) {
                return;
            }
            if (getDevicePort() == null || getMediaPort() == null) {
                LOG.error("ONVIF service implementations are not available; the ONVIF server is not started");
                return;
            }
            OnvifEncoder newEncoder = new OnvifEncoder(this, getInitSettings().getOnvifPort(), createEncoderConfig());
            try {
                newEncoder.start();
                // The field is set only after a successful start, so a failed start leaves encoder
                // null, and its partly started services are stopped.
                encoder = newEncoder;
            } catch (RuntimeException e) {
                LOG.error(e, "Failed to start the ONVIF encoder");
                newEncoder.stopServices();
            }
        }
    }

    private void stopEncoder() {
        synchronized (encoderLock) {
            if (encoder != null) {
                try {
                    encoder.stopServices();
                } catch (RuntimeException e) {
                    LOG.error(e, "Failed to stop the ONVIF encoder");
                }
                // The reference is dropped even when stopping throws, so a restart never reuses a
                // broken encoder.
                encoder = null;
            }
        }
    }

    private OnvifConfigDto.OnvifEncoderConfigDto createEncoderConfig() {
        Settings settings = getSettings().get();
        OnvifConfigDto.OnvifEncoderConfigDto config = new OnvifConfigDto.OnvifEncoderConfigDto();
        config.identifier = Brand.getManagerName();
        config.displayName = Brand.getManagerName();
        config.outputsPerIp = getInitSettings().getRtspOutputsPerIp();
        // Outputs are published by index. With three outputs the array is [0, 1, 2].
        int outputs = settings.getRtspOutputs() == null ? 0 : settings.getRtspOutputs().size();
        config.rtspOutputs = new int[outputs];
        for (int i = 0; i < outputs; i++) {
            config.rtspOutputs[i] = i;
        }
        if (settings.getRtspOutputIps() != null) {
            // A copy, so the encoder's list does not change with the settings' list.
            config.rtspOutputIps = new ArrayList<>(settings.getRtspOutputIps());
        }
        return config;
    }

    /** Matches the outputs that show the given device. */
    public static Predicate<RtspOutput> isDevice(Device device) {
        // Outputs and devices are compared by id, and a null output, device or output device never
        // matches.
        return output -> output != null && device != null && output.getDevice() != null
                && Objects.equals(output.getDevice().getId(), device.getId());
    }

    public List<RtspOutputAdto> getRtspOutputs(Settings settings) {
        List<RtspOutputAdto> adtos = new ArrayList<>();
        if (settings.getRtspOutputs() == null) {
            return adtos;
        }
        for (RtspOutput output : settings.getRtspOutputs()) {
            RtspOutputAdto adto = new RtspOutputAdto();
            // A null output slot still adds an empty entry, so list positions keep matching output
            // indexes.
            if (output != null) {
                adto.operator = output.getOperator() == null ? null : UserNameAdto.convert(output.getOperator());
                adto.device = output.getDevice() == null ? null : output.getDevice().getDisplayId();
                adto.tvmPanelIndex = output.getTvmPanelIndex();
                adto.lockedTimeStamp = output.getLockedTimeStamp();
            }
            adtos.add(adto);
        }
        return adtos;
    }

    /**
     * The hashed identifier in operator and device profile tokens: the first 16 hex digits of the
     * SHA-256 of "id:name", so a token cannot be made from a name alone without the id.
     */
    public String hashIdentifier(Long id, String name) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // For id 42 and name "alice" the hashed text is "42:alice"; the 16 hex digits are the
            // first 8 bytes of the digest.
            byte[] hash = digest.digest((id + ":" + name).getBytes(StandardCharsets.UTF_8));
            return StringUtil.toHex(hash).substring(0, 16).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private RtspOutput getRtspOutput(int rtspOutput) {
        List<RtspOutput> outputs = getSettings().getRtspOutputs();
        // Any index outside the list, or a missing list, yields null rather than an exception.
        return (outputs != null && rtspOutput >= 0 && rtspOutput < outputs.size()) ? outputs.get(rtspOutput) : null;
    }

    public String getRtspIdentifier(int rtspOutput) {
        RtspOutput output = getRtspOutput(rtspOutput);
        // A device takes precedence over an operator. An empty output falls back to a one-based
        // name, so index 0 gives "output-1".
        if (output != null && output.getDevice() != null) {
            return output.getDevice().getDisplayId();
        }
        if (output != null && output.getOperator() != null) {
            return output.getOperator().getUsername();
        }
        return "output-" + (rtspOutput + 1);
    }

    public String getRtspDisplayName(int rtspOutput) {
        RtspOutput output = getRtspOutput(rtspOutput);
        if (output != null && output.getDevice() != null) {
            return output.getDevice().getDisplayId();
        }
        if (output != null && output.getOperator() != null) {
            return output.getOperator().getDisplayName();
        }
        // Index 0 gives "Output 1".
        return "Output " + (rtspOutput + 1);
    }

    /** The stream configuration of an output, or null for an output index that does not exist. */
    public OnvifConfigDto.OnvifStreamConfigDto getRtspStreamConfig(int rtspOutput) {
        // The range checked is the maximum output count, not the outputs configured, so a valid
        // index without an output gets the "output-N" identifier.
        if (rtspOutput < 0 || rtspOutput >= getSettings().get().getMaxRtspOutputs()) {
            return null;
        }
        Settings settings = getSettings().get();
        OnvifConfigDto.OnvifStreamConfigDto config = new OnvifConfigDto.OnvifStreamConfigDto();
        config.identifier = getRtspIdentifier(rtspOutput);
        config.videoCodec = settings.getRtspVideoCodec().getOnvifCodec();
        config.audioCodec = settings.getRtspAudioCodec().getOnvifCodec();
        // The audio values depend only on the codec: G711_ULAW gives 8 and 64, any other codec 16
        // and 32, always with one channel.
        config.audioChannels = 1;
        if (config.audioCodec == OnvifConfigDto.OnvifDeviceAudioCodec.G711_ULAW) {
            config.audioSampleRate = 8;
            config.audioBitRate = 64;
        } else {
            config.audioSampleRate = 16;
            config.audioBitRate = 32;
        }
        return config;
    }

    /**
     * Media2 profiles for the operators and devices that can be streamed directly, as limited by
     * the init settings. Tokens are "operator-NAME:HASH" and "device-SERIAL:HASH" (see
     * hashIdentifier). The type filter is not applied: every profile carries video and audio.
     */
    public List<MediaProfile> getMedia2Profiles(List<String> type) {
        List<MediaProfile> profiles = new ArrayList<>();
        boolean useOperators = getInitSettings().getOnvifMediaUseOperatorProfiles();
        boolean useDevices = getInitSettings().getOnvifMediaUseDeviceProfiles();
        if (!useOperators && !useDevices) {
            return profiles;
        }
        Set<Long> operatorsSeen = new LinkedHashSet<>();
        int operators = 0;
        int devices = 0;
        for (DeviceController controller : logic.deviceLogic().getAllDevices()) {
            // Device profiles are capped by the init settings' maximum and need a serial number.
            // The count only rises when a profile is added.
            if (useDevices && devices < getInitSettings().getOnvifMediaMaxDeviceProfiles() && controller.getSerialNumber() != null) {
                profiles.add(new MediaProfile("device-" + controller.getSerialNumber() + ":" + hashIdentifier(controller.getId(), controller.getSerialNumber()),
                        controller.getDevice().getDisplayId(), true));
                devices++;
            }
            PssUserOrGroup operator = controller.getAssignedOperator();
            // The seen-set check comes last, so an operator assigned to several devices gets one
            // profile. With three devices all assigned to one operator, a single operator profile
            // results.
            if (useOperators && operator != null && operators < getInitSettings().getOnvifMediaMaxOperatorProfiles() && operatorsSeen.add(operator.getId())) {
                profiles.add(new MediaProfile("operator-" + operator.getUsername() + ":" + hashIdentifier(operator.getId(), operator.getUsername()),
                        operator.getDisplayName(), true));
                operators++;
            }
        }
        return profiles;
    }

    public Settings.RtspMultiDeviceMode getRtspMultiDeviceMode() {
        return getSettings().get().getRtspMultiDeviceMode();
    }

    public Pattern getGroupPattern() {
        return groupPattern;
    }

    public String getPublicIpAddress() {
        // A configured public address wins over the detected one; if detection fails, null is
        // returned.
        String ip = getInitSettings().getOnvifPublicIp();
        if (StringUtil.isNotEmpty(ip)) {
            return ip;
        }
        try {
            return NetworkUtil.getPreferredBaseAddress();
        } catch (Exception e) {
            LOG.error(e, "Cannot determine the ONVIF public address");
            return null;
        }
    }

    public String getPublicHost() {
        return getPublicIpAddress();
    }

    public int getRtspPort() {
        return getSettings().get().getRtspServerPort();
    }

    public String getWebAppUrl() {
        return getSettings().get().getWebServerConfig().getWebPublicUri().orElse(null);
    }

    /** The address the ONVIF services listen on: all interfaces. */
    public String getListenBaseAddress(int port) {
        return "http://0.0.0.0:" + port + "/onvif/";
    }

    public String getPublicBaseAddress(int port) {
        return "http://" + getPublicHost() + ":" + port + "/onvif/";
    }

    /** In multi-domain mode the host the client asked for; else the profile's address (mapped), or the public address. */
    public String getPublicBaseAddress(int port, OnvifEncoderProfile profile, HttpServletRequest request) {
        String host;
        // Multi-domain mode uses the host name the client sent, so each domain gets its own
        // address back. Otherwise the profile's public address is used, then the server's public
        // host.
        if (getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN && request != null) {
            host = request.getServerName();
        } else if (profile != null && profile.getPublicIpAddress() != null) {
            host = profile.getPublicIpAddress();
        } else {
            host = getPublicHost();
        }
        return "http://" + host + ":" + port + "/onvif/";
    }

    public String getMappedExternalIp(String address) {
        // Addresses without a mapping are returned unchanged.
        String mapped = getInitSettings().getRtspIpMappings().get(address);
        return mapped != null ? mapped : address;
    }

    public String getMappedInternalIp(String address) {
        // A reverse lookup: it returns the first internal address whose mapped value equals the
        // given one, or the address unchanged if none does.
        for (Map.Entry<String, String> entry : getInitSettings().getRtspIpMappings().entrySet()) {
            if (Objects.equals(entry.getValue(), address)) {
                return entry.getKey();
            }
        }
        return address;
    }

    /** No request is let through without authentication. */
    public Interceptor<? extends Message> getSkipAuthInInterceptor() {
        return null;
    }

    public Interceptor<? extends Message> getWsInInterceptor() {
        // Null when user authentication is not required, as set by updateSettings.
        return wsInInterceptor;
    }

    public Interceptor<? extends Message> getWsOutInterceptor() {
        return null;
    }

    public boolean backChannelSupportEnabled() {
        // Read from the current settings on each call, so it follows setting changes without a
        // restart.
        return getSettings().get().isRtspBackChannelAudioEnabled();
    }
}
