/*
 * Builds the local device set from an IvrPlatformConfigDto and owns it until shutdown: AV inputs
 * with their primary and live-view streams and PTZ controllers, a GPS source, hardware IO
 * controllers, the sensors and GPIO outputs they create, and wifi networks. configure must run
 * before start; it records each bad entry in the error list and skips it instead of throwing, so
 * one faulty entry does not stop the rest. Streams are shared by type and URI, UVC controllers by
 * URI and ONVIF devices by host, so inputs naming the same source reuse one object. RTSP stream
 * errors cause the current channel states to be sent to the listeners.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.avstream.AvErrorListener;
import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.avstream.RtspClientAvStream;
import com.albenex.pss.avstream.StreamLatencyParams;
import com.albenex.pss.ivr.IvrPlatformConfigDto.Auth;
import com.albenex.pss.ivr.IvrPlatformConfigDto.AvInput;
import com.albenex.pss.ivr.IvrPlatformConfigDto.LocalGps;
import com.albenex.pss.ivr.IvrPlatformConfigDto.Ptz;
import com.albenex.pss.ivr.IvrPlatformConfigDto.Sensor;
import com.albenex.pss.ivr.IvrPlatformConfigDto.Stream;
import com.albenex.pss.ivr.gpio.BaseLocalGpioOutput;
import com.albenex.pss.ivr.gpio.FakeIOController;
import com.albenex.pss.ivr.gpio.FleetPcIOController;
import com.albenex.pss.ivr.gpio.GpsIoController;
import com.albenex.pss.ivr.gpio.IOController;
import com.albenex.pss.ivr.gpio.LocalGpioOutput;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.gpio.McpIoController;
import com.albenex.pss.ivr.gpio.PiIvrIOController;
import com.albenex.pss.ivr.gpio.PiIvrSamController;
import com.albenex.pss.ivr.gpio.SamControllerOptions;
import com.albenex.pss.ivr.gpio.VboxIOController;
import com.albenex.pss.ivr.gps.HardwiredGpsSource;
import com.albenex.pss.ivr.gps.LocalGpsSource;
import com.albenex.pss.ivr.gps.SerialPortGpsSource;
import com.albenex.pss.ivr.gps.SocketGpsSource;
import com.albenex.pss.ivr.input.AudioApiAvStream;
import com.albenex.pss.ivr.input.LocalVideoInput;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.ivr.input.MjpegAvStream;
import com.albenex.pss.ivr.input.NoopAvStream;
import com.albenex.pss.ivr.input.SimpleLocalVideoInput;
import com.albenex.pss.ivr.input.ptz.AxisPtzController;
import com.albenex.pss.ivr.input.ptz.BasePtzController;
import com.albenex.pss.ivr.input.ptz.Fr20xDashCamPtzController;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;
import com.albenex.pss.ivr.input.ptz.OnvifDevice;
import com.albenex.pss.ivr.input.ptz.OnvifPtzController;
import com.albenex.pss.ivr.input.uvc.UcamChannelFactory;
import com.albenex.pss.ivr.input.uvc.UvcCameraController;
import com.albenex.pss.manager.logic.ivr.IvrPlatformType;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.IvrChannelState;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.EventLoopGroup;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps track of the various inputs and outputs that come together to construct
 * the local system
 */
public class IvrPlatformManager {

    private static final Log LOG = Log.makeLog();

    private EventLoopGroup executor;
    private CodecManager codecManager;
    /**
     * Kept in config order; names are unique ignoring case, which matches the lookup in
     * resolveInput.
     */
    private ArrayList<SimpleLocalVideoInput> avInputs = new ArrayList<>();
    private UcamChannelFactory ucamChannelFactory;
    /**
     * One controller per UVC stream URI, so "uvc-h264" and "uvc-jpeg" streams on the same URI come
     * from the same camera controller.
     */
    private Map<String, UvcCameraController> uvcDevices = new HashMap<>();
    private Map<String, BaseSourceAvStream> streams = new HashMap<>();
    private Map<AvStream, ManagedAvStream> lvStreams = new HashMap<>();
    private LocalGpsSource gpsSource;
    /**
     * Keyed by the exact, case-sensitive sensor name; the list below holds the same sensors in
     * config order.
     */
    private Map<String, LocalSensor> sensorsByName = new HashMap<>();
    private ArrayList<LocalSensor> sensors = new ArrayList<>();
    private Map<String, LocalGpioOutput> gpioOutputsByName = new HashMap<>();
    private ArrayList<LocalGpioOutput> gpioOutputs = new ArrayList<>();
    /**
     * Keyed by the host part of the PTZ URI, so several inputs on one camera host share one ONVIF
     * device.
     */
    private Map<String, OnvifDevice> onvifDevicesByAddress = new HashMap<>();
    // list of IOControllers to setup Sensors or GPIO outputs
    private List<IOController> ioControllers = new ArrayList<>();

    /**
     * Messages added by addError while configuring; each one is also written to the log.
     */
    private List<String> errors = new ArrayList<>();
    private IvrPlatformType platform;
    /**
     * When set, the platform's hardware controllers and the GPS controller are skipped and only
     * the fake controller is registered.
     */
    private boolean useFakeIo;
    private PssServerListenerSet listeners;

    /**
     * Only stores dependencies and makes the UVC channel factory on the shared executor; no device
     * exists until configure runs.
     */
    public IvrPlatformManager(EventLoopGroup executor, CodecManager codecManager, PssServerListenerSet listeners, IvrPlatformType platform, boolean useFakeIo) {
        this.executor = executor;
        this.codecManager = codecManager;
        this.listeners = listeners;
        this.ucamChannelFactory = new UcamChannelFactory(executor);
        this.platform = platform;
        this.useFakeIo = useFakeIo;
    }

    /**
     * Starts only the AV inputs and the ONVIF devices; sensors, GPIO outputs, GPS and IO
     * controllers get no start call here.
     */
    public void start() {
        for (SimpleLocalVideoInput input : avInputs) {
            input.start();
        }
        for (OnvifDevice d : onvifDevicesByAddress.values()) {
            d.start();
        }
    }

    /**
     * Inputs are stopped before the devices and controllers that feed them, and the IO controllers
     * are shut down last, after the sensors they created.
     */
    public void shutdown() {
        for (SimpleLocalVideoInput input : avInputs) {
            input.shutdown();
        }
        for (LocalSensor input : sensorsByName.values()) {
            input.shutdown();
        }
        for (UvcCameraController c : uvcDevices.values()) {
            c.shutDown();
        }
        for (OnvifDevice o : onvifDevicesByAddress.values()) {
            o.shutdown();
        }

        if (gpsSource != null) {
            gpsSource.shutdown();
        }

        for (var controller : ioControllers) {
            controller.shutdown();
        }
    }

    public EventLoopGroup getExecutor() {
        return executor;
    }

    /**
     * Returns the internal list itself, so callers see inputs added by later configure calls.
     */
    public List<? extends LocalVideoInput> getInputs() {
        return avInputs;
    }

    /**
     * A null name, an empty name or "none" in any case means no input and yields null; any other
     * name must match an input ignoring case, so "CAM1" finds "cam1", or an IOException is thrown.
     */
    public LocalVideoInput resolveInput(String inputName) throws IOException {
        if ((inputName != null) && !StringUtil.areEqualIgnoringCase(inputName, "none") && !StringUtil.areEqual(inputName, "")) {
            return avInputs.stream().filter(i -> StringUtil.areEqualIgnoringCase(i.getName(), inputName)).findFirst().orElseThrow(() -> new IOException("Input '" + inputName + "' not found"));
        }
        else {
            return null;
        }
    }

    public Collection<LocalSensor> getSensors() {
        return sensors;
    }

    /**
     * Unlike resolveInput this lookup is case-sensitive and returns null for an unknown name.
     */
    public LocalSensor getSensor(String inputName) {
        return sensorsByName.get(inputName);
    }

    public List<LocalGpioOutput> getGpioOutputs() {
        return gpioOutputs;
    }

    public LocalGpioOutput getGpioOutput(String name) {
        return gpioOutputsByName.get(name);
    }

    public LocalGpsSource getGpsSource() {
        return gpsSource;
    }

    /**
     * A null config does nothing; inputs are created first, each through createInput, which
     * returns null for entries it rejected.
     */
    public void configure(IvrPlatformConfigDto config, File wifiTmpDir) {
        if (config != null) {
            if (config.avInputs != null) {
                for (AvInput input : config.avInputs) {
                    SimpleLocalVideoInput in = createInput(input);
                    if (in != null) {
                        avInputs.add(in);
                    }
                }
            }
            // The GPS source must exist before the controllers are created, because
            // createGpioControllers adds a GPS controller only when a source is set.
            gpsSource = createGpsSource(config.gps);
            // Controllers must exist before any sensor or output, since those are created by
            // asking each registered controller in turn.
            createGpioControllers(config);
            if (config.gpioInputs != null) {
                for (Sensor input : config.gpioInputs) {
                    // Null entries are skipped without recording an error.
                    if (input == null) {
                        continue;
                    }
                    String name = input.name;
                    if (StringUtil.isEmpty(name)) {
                        addError("Cannot configure sensor input; no 'name' specified");
                        continue;
                    }
                    // The first sensor with a given name is kept and later duplicates are reported
                    // and dropped.
                    if (sensorsByName.containsKey(name)) {
                        addError("Cannot configure sensor input " + name + "; duplicate name");
                        continue;
                    }
                    // Throwable is caught so a failure in one controller does not abort the
                    // remaining sensors.
                    try {
                        LocalSensor in = createSensorInput(input);
                        // A null sensor has already been reported by createSensorInput, so it is
                        // only left out here.
                        if (in != null) {
                            sensorsByName.put(name, in);
                            sensors.add(in);
                        }
                    }
                    catch (Throwable e) {
                        addError(e, "Failed to parse sensor input " + name);
                    }
                }
            }

            // Outputs follow the same rules as sensors: null entries skipped, empty or duplicate
            // names reported, failures caught per entry.
            if (config.gpioOutputs != null) {
                for (Sensor output : config.gpioOutputs) {
                    if (output == null) {
                        continue;
                    }
                    String name = output.name;
                    if (StringUtil.isEmpty(name)) {
                        addError("Cannot configure gpio output; no name specified");
                        continue;
                    }
                    if (gpioOutputsByName.containsKey(name)) {
                        addError("Cannot configure gpio output " + name + "; duplicate name");
                        continue;
                    }
                    try {
                        LocalGpioOutput out = createGpioOutput(output);
                        if (out != null) {
                            gpioOutputsByName.put(name, out);
                            gpioOutputs.add(out);
                        }
                    }
                    catch (Throwable e) {
                        addError(e, "Failed to parse gpio output " + name);
                    }
                }
            }

            if (config.wifiConfigs != null) {
                List<WifiConfigAdto> configs = config.wifiConfigs;
                // The wifi changes run on their own single-thread executor so configure returns
                // without waiting for the OS calls.
                ScheduledExecutorService wifiExecutor = Executors.newSingleThreadScheduledExecutor();
                wifiExecutor.execute(() -> {
                    try {
                        // Existing networks are cleared first, so an empty list leaves no
                        // configured networks and each listed network is added in order.
                        OsUtil.clearWifiNetworks();
                        for (int i = 0; i < configs.size(); i++) {
                            WifiConfigAdto wifiConfig = configs.get(i);
                            OsUtil.addWifiNetwork(wifiTmpDir, wifiConfig.type, wifiConfig.ssid, wifiConfig.key);
                        }
                    } finally {
                        // Shutting down in finally lets the executor's thread end after this one
                        // task, even when an OS call throws.
                        wifiExecutor.shutdown();
                    }
                });
            }
        }
    }

    /**
     * Returns null for a null entry, a duplicate name or any failure while building its streams or
     * PTZ, recording an error for the last two.
     */
    private SimpleLocalVideoInput createInput(AvInput input) {
        if (input == null) {
            return null;
        }

        String name = input.name;
        if (name == null) {
            // Unnamed inputs are numbered from the count so far: with two inputs already added,
            // the next unnamed one becomes "Input 3".
            name = "Input " + (avInputs.size() + 1);
        }
        String fname = name;
        if (avInputs.stream().anyMatch(i -> StringUtil.areEqualIgnoringCase(i.getName(), fname))) {
            addError("Duplicate avinput " + name);
            return null;
        }
        try {
            SimpleLocalVideoInput i = new SimpleLocalVideoInput(name);
            // The stream names only label newly created streams; a stream reused from the cache
            // keeps the name it was first created with.
            i.setPrimaryStream(createStream(name + " primary", input.primary));
            i.setLiveViewStream(createLiveViewStream(name + " liveView", input.liveView));
            i.setPtzController(createPtz(name, input.ptz));
            return i;
        }
        catch (Throwable error) {
            addError(error, "Failed to configure input " + name);
            return null;
        }
    }

    /**
     * Throws when the OS cannot detect USB devices, which createInput reports as a failure of that
     * input.
     */
    private UvcCameraController getUvcCameraController(String uri) throws IOException {
        // move somewhere central.
        if (!OsUtil.isUsbDeviceDetectionSupported()) {
            throw new IOException("usb device detection not supported");
        }

        UvcCameraController c = uvcDevices.get(uri);
        if (c == null) {
            c = new UvcCameraController(executor, codecManager, ucamChannelFactory, uri);
            uvcDevices.put(uri, c);
        }
        return c;
    }

    private OnvifPtzController getOnvifPtzController(Ptz ptz, String inputName) throws URISyntaxException {
        // new URI throws URISyntaxException on a malformed URI, which createPtz turns into an
        // IOException.
        String host = new URI(ptz.uri).getHost();
        // The first input to use a host names the device and supplies its auth; later inputs on
        // that host reuse it and only get their own controller.
        OnvifDevice device = onvifDevicesByAddress.computeIfAbsent(host, x -> new OnvifDevice(inputName, host, ptz.auth));

        return new OnvifPtzController(device, executor, ptz);
    }

    /**
     * Goes through createStream, so a live view with the same type and URI as the primary returns
     * the same stream object.
     */
    private ManagedAvStream createLiveViewStream(String streamName, Stream stream) throws IOException {
        ManagedAvStream s = createStream(streamName, stream);
        if (s == null) {
            return null;
        }
        else {
            ManagedAvStream lvs = lvStreams.get(s);
            if (lvs == null) {
                lvs = s;
                lvStreams.put(s, lvs);
            }
            return lvs;
        }
    }

    /**
     * Returns null when no stream is configured; otherwise returns a cached or newly built stream,
     * throwing IOException for a missing or unknown type, unknown transport or invalid URI.
     */
    private ManagedAvStream createStream(String streamName, Stream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        else {
            try {
                if (stream.type == null) {
                    throw new IOException("No 'type' specified for stream " + streamName);
                }
                String key = stream.type + "/" + stream.uri;
                BaseSourceAvStream s = streams.get(key);
                if (s == null) {
                    switch (stream.type) {
                        case "rtsp":
                            RtspClientAvStream rtsp = new RtspClientAvStream(executor, codecManager, new URI(stream.uri), streamName);
                            // Only RTSP streams get the error listener, so only their connection
                            // errors trigger a channel-state notification.
                            rtsp.addListener(new AvStreamConnectionError());

                            if (stream.maxUdpPacketSize != null) {
                                rtsp.setMaxUdpPacketSize(stream.maxUdpPacketSize);
                            }

                            // Without a transport RTSP is interleaved over TCP; "udp" and
                            // "udp-connect" both turn interleaving off and differ only in whether
                            // the UDP socket is connected.
                            if (stream.transport != null) {
                                switch (stream.transport) {
                                    case "udp":
                                        rtsp.setInterleave(false);
                                        rtsp.setConnectUdp(false);
                                        break;
                                    case "udp-connect":
                                        rtsp.setInterleave(false);
                                        rtsp.setConnectUdp(true);
                                        break;
                                    case "tcp":
                                        rtsp.setInterleave(true);
                                        break;
                                    default:
                                        throw new IOException("Unknown stream transport: " + stream.transport);
                                }
                            }
                            else {
                                rtsp.setInterleave(true);
                            }

                            s = rtsp;
                            break;
                        case "mjpeg":
                            s = new MjpegAvStream(executor, codecManager, new URI(stream.uri));
                            break;
                        case "uvc-h264":
                            s = getUvcCameraController(stream.uri).getH264Stream();
                            break;
                        case "uvc-jpeg":
                            s = getUvcCameraController(stream.uri).getJpegStream();
                            break;
                        case "localaudio":
                            s = new AudioApiAvStream(executor, codecManager, stream.uri);
                            break;
                        case "none":
                            s = new NoopAvStream(executor, "noop");
                            break;
                        default:
                            throw new IOException("Unknown stream type '" + stream.type + "' for stream " + streamName);
                    }
                    // Settings are applied only when the stream is created, so a later entry with
                    // the same type and URI cannot change them; the first argument is the inverse
                    // of disconnectWhenIdle.
                    s.setParameters(!stream.disconnectWhenIdle, stream.audio, stream.video, makeLatencyParams(stream));
                    s.setAuth(createAuth(stream.auth));
                    s.setDar(createDar(streamName, stream.dar));
                    s.setPassthroughCertified(stream.passthroughCertified);

                    streams.put(key, s);
                }
                return s;
            }
            catch (URISyntaxException e) {
                throw new IOException("Invalid URI '" + stream.uri + "' for stream " + streamName);
            }
        }
    }

    /**
     * Fills missing values into the DTO itself: steady latency defaults to 100 ms and initial
     * latency to the steady value, so videoLatencyMs 250 with no initial value gives 250 ms for
     * both.
     */
    private StreamLatencyParams makeLatencyParams(Stream s) {
        if (s.videoLatencyMs == null) {
            s.videoLatencyMs = 100;
        }
        if (s.videoInitialLatencyMs == null) {
            s.videoInitialLatencyMs = s.videoLatencyMs;
        }
        if (s.audioLatencyMs == null) {
            s.audioLatencyMs = 100;
        }
        if (s.audioInitialLatencyMs == null) {
            s.audioInitialLatencyMs = s.audioLatencyMs;
        }
        return new StreamLatencyParams(Duration.ofMillis(s.videoInitialLatencyMs), Duration.ofMillis(s.videoLatencyMs),
                Duration.ofMillis(s.audioInitialLatencyMs), Duration.ofMillis(s.audioLatencyMs));
    }

    /**
     * Returns null when no PTZ is configured; "axis" and "fr20x" build a controller from the URI,
     * while "onvif" shares a device per host.
     */
    private LocalPtzController createPtz(String inputName, Ptz ptz) throws IOException {
        if (ptz == null) {
            return null;
        }
        else {
            try {
                if (ptz.type == null) {
                    throw new IOException("No 'type' specified for ptz " + inputName);
                }
                BasePtzController p;
                switch (ptz.type) {
                    case "axis":
                        p = new AxisPtzController(executor, new URI(ptz.uri), ptz);
                        break;
                    case "fr20x":
                        p = new Fr20xDashCamPtzController(executor, new URI(ptz.uri), ptz);
                        break;
                    case "onvif":
                        p = getOnvifPtzController(ptz, inputName);
                        break;
                    default:
                        throw new IOException("Unknown ptz type '" + ptz.type + "' for input " + inputName);
                }
                // Auth is set only when configured; for ONVIF the same auth was also given to the
                // shared device when it was first created.
                if (ptz.auth != null) {
                    p.setAuth(createAuth(ptz.auth));
                }
                return p;
            }
            catch (URISyntaxException e) {
                throw new IOException("Invalid PTZ URI '" + ptz.uri + "' for input " + inputName);
            }
        }
    }

    private LocalVideoInputAuth createAuth(Auth auth) {
        if (auth == null) {
            return null;
        }
        return new LocalVideoInputAuth(StringUtil.nonNull(auth.user), StringUtil.nonNull(auth.password));
    }

    /**
     * Splits on a single colon, comma, space or 'x', so "16:9" and "16x9" give 16 and 9, while "16
     * : 9" splits into four parts and is rejected.
     */
    public static VideoDar createDar(String streamName, String dar) throws IOException {
        if (dar == null) {
            return null;
        }
        try {
            String[] bits = dar.split("[:, x]");
            VideoDar result;
            if (bits.length == 1) {
                // A single value is read as a decimal ratio scaled by 1000 and truncated, so "1.5"
                // passes 1500 and 1000 to VideoDar.from.
                double d = Double.parseDouble(bits[0]);
                result = VideoDar.from((int) (d * 1000), 1000);
            }
            else {
                if (bits.length == 2) {
                    result = VideoDar.from(Integer.parseInt(bits[0]), Integer.parseInt(bits[1]));
                }
                else {
                    throw new IOException("Failed to parse DAR Unknown format");
                }
            }

            return result;
        }
        catch (NumberFormatException t) {
            throw new IOException("Failed to parse DAR '" + dar + "' for stream " + streamName);
        }
    }

    /**
     * Fixed coordinates win when both lat and lng are set; otherwise a serial port is used if
     * given, else a socket from host, port and command.
     */
    private LocalGpsSource createGpsSource(LocalGps gps) {
        if (gps == null) {
            return null;
        }
        else {
            // The block delimiters fall back to "RMC" and "GLL" when empty and are passed only to
            // the serial and socket sources.
            String blockStart = StringUtil.defaultIfEmpty(gps.blockStart, "RMC");
            String blockEnd = StringUtil.defaultIfEmpty(gps.blockEnd, "GLL");
            if ((gps.lat != null) && (gps.lng != null)) {
                // A missing radius defaults to 0.005.
                return new HardwiredGpsSource(gps.lat, gps.lng, gps.radius == null ? 0.005d : gps.radius.doubleValue(), 0.2d);
            }
            else {
                if (gps.comPort != null) {
                    return new SerialPortGpsSource(gps.comPort, blockStart, blockEnd);
                }
                else {
                    return new SocketGpsSource(gps.host, gps.port, gps.command, blockStart, blockEnd);
                }
            }
        }
    }

    /**
     * Builds the controller list in priority order: the platform's hardware controllers, then GPS,
     * then the fake controller, which is always added last.
     */
    private void createGpioControllers(IvrPlatformConfigDto config) {
        if (!useFakeIo) {
            // Platform values without a case add no hardware controller.
            switch (this.platform) {
                case FLEET_PC:
                    ioControllers.add(new FleetPcIOController(executor));
                    break;
                case PI_IVR:
                    ioControllers.add(new PiIvrIOController(executor));

                    // todo move the creation of this somewhere else
                    SamControllerOptions options = new SamControllerOptions();
                    // Only the PI_IVR platform reads the low-voltage threshold from the config,
                    // passing it to the SAM controller.
                    options.lowVoltageThreshold = config.samLowVoltageThreshold;
                    ioControllers.add(new PiIvrSamController(executor, options));
                    break;
                case VBOX_3210:
                    ioControllers.add(new VboxIOController(executor, listeners));
                    ioControllers.add(new McpIoController(executor));
                    break;
            }

            if (this.gpsSource != null) {
                ioControllers.add(new GpsIoController(executor, this.gpsSource));
            }
        }

        ioControllers.add(new FakeIOController(executor));
    }


    /**
     * The first controller to return a sensor wins, so list order decides which controller claims
     * a given input; if none does, the data field is reported and null returned.
     */
    private LocalSensor createSensorInput(Sensor input) {
        for (var controller : ioControllers) {
            LocalSensor sensor;
            if (null != (sensor = controller.createSensorInput(input))) {
                return sensor;
            }
        }

        addError(String.format("Unknown sensor input specified: input data field is %s", input.data));
        return null;
    }

    /**
     * Uses the same first-match search over the controllers as createSensorInput, reporting the
     * output's data field when no controller accepts it.
     */
    private LocalGpioOutput createGpioOutput(Sensor output) {
        for (IOController controller : ioControllers) {
            BaseLocalGpioOutput gpioOutput;
            if (null != (gpioOutput = controller.createGpioOutput(output))) {
                return gpioOutput;
            }
        }

        addError(String.format("Unknown GPIO output specified: output data field is %s", output.data));
        return null;
    }

    /**
     * Returns the live list, so later errors appear in it.
     */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        LOG.error(error);
    }

    public void addError(Throwable t, String msg) {
        // The cause's message is appended to the stored text, for example "Failed to configure
        // input Cam1; Invalid URI ...".
        errors.add(msg + "; " + t.getMessage());
        LOG.error(t, msg);
    }

    /**
     * Builds a fresh list of every input except the one named exactly "wmic", each carrying the
     * error of its primary and live-view streams, or null where a stream is absent.
     */
    public List<IvrChannelState> getAvChannelStates() {
        List<IvrChannelState> channelStates = new ArrayList<>();
        for (SimpleLocalVideoInput input : avInputs) {
            if (StringUtil.areEqual(input.getName(), "wmic")) {
                continue;
            }
            channelStates.add(new IvrChannelState(input.getName(), input.getPrimaryStream() != null ? input.getPrimaryStream().getError() : null, input.getLiveViewStream() != null ? input.getLiveViewStream().getError() : null));
        }
        return channelStates;
    }

    // listen for AV stream connection errors and forward the current channel states to the listeners
    // (none for the input harnesses, which make the manager without them).
    public class AvStreamConnectionError implements AvErrorListener {

        /**
         * Sends the states of all channels, not just the failed stream, and does nothing when the
         * manager was built without listeners.
         */
        @Override
        public void errorNotification() {
            if (listeners != null) {
                listeners.fireIvrChannelStateChanged(getAvChannelStates());
            }
        }
    }
}
