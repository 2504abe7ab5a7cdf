/*
 * Builds the recording and live-view channels from channel configurations and the platform's
 * inputs, then starts the platform and the live-view streams. Each config is normalised in place
 * by sanitizeConfig. Its input names are then resolved through the platform into recording
 * streams, live-view streams, a PTZ controller and burn-in formats. Live-view streams are created
 * once per input and cached, so channels naming the same input share one stream object. A
 * channel's id is its index in the channel list, so a config that fails is dropped and shifts
 * later ids down by one.
 */
package com.albenex.pss.ivr;

import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.input.IvrLiveViewAvStream;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.input.LocalVideoInput;
import com.albenex.pss.ivr.input.SimpleLocalVideoChannel;
import com.albenex.pss.ivr.recorder.BurninFormat;
import com.albenex.pss.ivr.recorder.JsonBurninFormat;
import com.albenex.pss.ivr.recorder.TextualBurninFormat;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IvrChannelManager {

    private static final Log LOG = Log.makeLog();

    private final IvrPlatformManager platform;
    private GpioExpressionManager gpioManager;
    private final String baseDid;
    private final String baseDeviceName;
    private IvrBurninConfig defaultBurnin;
    private IvrJsonBurninConfig defaultJsonBurnin;
    /**
     * Filled only while channels are created, started once in the constructor and closed in
     * shutdown; its key is the resolved input, so each input has at most one live-view stream.
     */
    private HashMap<LocalVideoInput, IvrLiveViewAvStream> inputToLiveStream = new HashMap<>();
    /**
     * The list index serves as the channel id used by getChannel and getChannelIdForDeviceDid.
     */
    private final List<LocalVideoChannel> channels;

    public IvrChannelManager(IvrPlatformManager platform, GpioExpressionManager gpioManager, String baseDid, String baseDeviceName, List<IvrChannelConfigDto> channelConfig,
            IvrBurninConfig defaultBurnin, IvrJsonBurninConfig defaultJsonBurnin) {
        this.platform = platform;
        this.gpioManager = gpioManager;
        this.baseDid = baseDid;
        this.baseDeviceName = baseDeviceName;
        this.defaultBurnin = defaultBurnin;
        this.defaultJsonBurnin = defaultJsonBurnin;

        // Default config.
        if (channelConfig == null) {
            // Without explicit config there is one channel per platform input, each naming only
            // its input; sanitizeConfig then derives the name and did from it.
            channelConfig = platform.getInputs().stream().map(this::createDefaultConfig).collect(Collectors.toList());
        }

        // Channels that fail to configure are dropped.
        channels = channelConfig.stream().map(this::createChannel).filter(c -> c != null).collect(Collectors.toList());
        // Live-view streams are created during channel creation above but started only after the
        // platform has been started.
        platform.start();

        for (IvrLiveViewAvStream s : inputToLiveStream.values()) {
            s.start();
        }

        for (LocalVideoChannel ch : channels) {
            // For example, a channel recording audio and video, with live video only and a PTZ
            // controller, logs "rec:AV live:V ptz:y".
            LOG.info("Channel %s rec:%s%s live:%s%s ptz:%s burn:%s",
                    ch.getName(),
                    ch.getRecordAudio() != null ? "A" : "", ch.getRecordVideo() != null ? "V" : "",
                    ch.getLiveViewAudio() != null ? "A" : "", ch.getLiveViewVideo() != null ? "V" : "",
                    ch.getPtzController() != null ? "y" : "n",
                    ch.getRecordBurninFormat());
        }
    }

    /**
     * Map of input name to bitmask of channels to mute.
     */
    public void muteChannels(Map<String, Integer> muteMasks) {
        // The same mask is set on the input's live-view stream, when it has one, and on its
        // primary stream. An input that fails to resolve is logged and skipped, and the other
        // inputs are still processed.
        for (String s : muteMasks.keySet()) {

            try {
                LocalVideoInput input = platform.resolveInput(s);
                if (input.getLiveViewStream() != null) input.getLiveViewStream().setMuteMask(muteMasks.get(s));
                input.getPrimaryStream().setMuteMask(muteMasks.get(s));
            } catch (IOException e) {
                LOG.error(e, "Could not resolve input %s", s);
            }
        }
    }

    /**
     * Closes the live view streams.
     */
    public void shutdown() {
        for (IvrLiveViewAvStream s : inputToLiveStream.values()) {
            s.close();
        }
    }

    public List<LocalVideoChannel> getChannels() {
        return channels;
    }

    public LocalVideoChannel getChannel(int channelId) {
        // Any id outside the list, including -1 from getChannelIdForDeviceDid, yields null.
        if (channelId >= 0 && channelId < channels.size()) return channels.get(channelId);
        return null;
    }

    /**
     * Linear search that returns the index of the first channel whose did matches. It returns -1
     * for a null did or when nothing matches. Stored dids already carry the baseDid prefix.
     */
    public int getChannelIdForDeviceDid(String deviceDid) {
        if (deviceDid != null) {
            for (int c = 0; c < channels.size(); c++) {
                if (deviceDid.equals(channels.get(c).getDeviceDid())) return c;
            }
        }

        return -1;
    }

    private LocalVideoChannel createChannel(IvrChannelConfigDto config) {
        try {
            sanitizeConfig(config);

            // After sanitizing, a disabled part has a null input name. The code treats a null
            // resolved input as that part of the channel being absent.
            LocalVideoInput recordVideoInput = platform.resolveInput(config.input);
            LocalVideoInput recordAudioInput = platform.resolveInput(config.audioInput);
            LocalVideoInput ptzInput = platform.resolveInput(config.ptzInput);
            LocalVideoInput lvVideoInput = platform.resolveInput(config.liveOptions.videoInput);
            LocalVideoInput lvAudioInput = platform.resolveInput(config.liveOptions.audioInput);
            // When live video and audio name the same input, both calls return the one cached
            // stream object.
            IvrLiveViewAvStream liveViewVideo = configureLiveView(lvVideoInput, config.liveOptions);
            IvrLiveViewAvStream liveViewAudio = configureLiveView(lvAudioInput, config.liveOptions);
            BurninFormat burninFormat = configureBurninFormat(config.burnin);
            BurninFormat jsonBurninFormat = configureJsonBurninFormat(config.jsonBurnin);
            // The device name and did are the base values with the per-channel values appended.
            // For example, baseDid "unit" and did "cam1" give "unitcam1".
            return new SimpleLocalVideoChannel(config.name, baseDeviceName + config.name, baseDid + config.did, config.liveOptions.caption,
                    initStream(recordVideoInput == null ? null : recordVideoInput.getPrimaryStream(), true),
                    initStream(recordAudioInput == null ? null : recordAudioInput.getPrimaryStream(), false),
                    initStream(liveViewVideo, true),
                    initStream(liveViewAudio, false), ptzInput != null ? ptzInput.getPtzController() : null, burninFormat, config.buttonLayout,
                    jsonBurninFormat);
        } catch (IOException e) {
            // The error is recorded on the platform and logged. The null return makes the
            // constructor filter this channel out.
            platform.addError("Error configuring channel " + config.name + "; " + e.getMessage());
            LOG.error(e, "Error configuring channel");
            return null;
        }
    }

    private BurninFormat configureBurninFormat(IvrBurninConfig burnin) {
        if (burnin == null) return null;
        return new TextualBurninFormat(burnin, gpioManager);
    }

    private BurninFormat configureJsonBurninFormat(IvrJsonBurninConfig burnin) {
        if (burnin == null) return null;
        return new JsonBurninFormat(burnin, gpioManager);
    }

    /**
     * Options apply only when the stream is first created for an input. A later channel reusing
     * the cached stream has its own liveOptions ignored.
     */
    private IvrLiveViewAvStream configureLiveView(LocalVideoInput input, IvrChannelConfigDto.LiveOptions liveView) {
        if (input == null) return null;
        ManagedAvStream stream = input.getLiveViewStream();
        if (stream == null) return null;
        IvrLiveViewAvStream lvStream = inputToLiveStream.get(input);
        if (lvStream != null) return lvStream;

        lvStream = new IvrLiveViewAvStream(stream, platform.getExecutor(), null, "lv" + input.getName());
        // A bad fallback DAR is reported and logged, but the stream is still configured and
        // cached.
        try {
            lvStream.setDar(IvrPlatformManager.createDar(input.getName(), liveView.fallbackDar));
        } catch (Throwable t) {
            platform.addError("Failed to parse channel fallback dar for input: "+input.getName() + "; " + t.getMessage());
            LOG.error(t, "Failed to parse channel fallback dar");
        }
        lvStream.setHflip(liveView.hflip);
        if (liveView.fps != null) lvStream.setMaxFps(liveView.fps);
        if (liveView.thumbFps != null) lvStream.setMaxThumbnailFps(liveView.thumbFps);
        // I-frame-only thumbnails are enabled unless iframeThumbnails is explicitly false.
        if (liveView.iframeThumbnails == null || liveView.iframeThumbnails) lvStream.setIframeOnlyThumbnails(true);
        // If the fallback JPEG cannot be read, the error is reported and the stream is kept
        // without it.
        if (liveView.fallbackJpeg != null) {
            File f = new File(liveView.fallbackJpeg);
            try {
                lvStream.setFallbackJpeg(IoUtil.readFile(f));
            } catch (IOException e) {
                platform.addError("Failed to read fallback JPEG for input "+input.getName() + "; " + f.getAbsolutePath() + "; " + e.getMessage());
                LOG.error(e, "Failed to read fallback JPEG file %s for input %s", f.getAbsolutePath(), input.getName());
            }
        }

        inputToLiveStream.put(input, lvStream);
        return lvStream;
    }

    /**
     * Audio streams get true in the second parameter slot and video streams get true in the third.
     * The slot that does not apply and the last slot are passed null. A null stream is returned
     * unchanged.
     */
    private <T extends ManagedAvStream> T initStream(T input, boolean video) {
        if (input != null) input.setParameters(true, !video ? true : null, video ? true : null, null);
        return input;
    }

    private IvrChannelConfigDto createDefaultConfig(LocalVideoInput input) {
        IvrChannelConfigDto config = new IvrChannelConfigDto();
        config.input = input.getName();
        return config;
    }

    /**
     * Order matters here: defaults are first copied from input, and only then are disabled parts
     * nulled. With record false, for example, lo.videoInput has already taken input's value, so
     * live view still works while recording is off. The object is mutated in place.
     */
    private void sanitizeConfig(IvrChannelConfigDto c) throws IOException {
        if (c == null) throw new IOException("null configuration found");
        if (c.name == null) c.name = c.input;
        // The did falls back to the name, which may itself have come from input.
        if (c.did == null) c.did = c.name;
        // This throws only when both name and input were null.
        if (c.name == null) throw new IOException("'name' or 'input' must be specified");
        // The audio input defaults to input before the record check, so with record false and
        // recordAudio explicitly true, audio is still recorded from that input.
        if (c.audioInput == null) c.audioInput = c.input;
        if (c.ptzInput == null) c.ptzInput = c.input;
        if (c.recordAudio == null) c.recordAudio = c.record;
        if (c.liveOptions == null) c.liveOptions = new IvrChannelConfigDto.LiveOptions();
        // A shared default burn-in object is assigned by reference.
        if (c.burnin == null) c.burnin = defaultBurnin;
        if (c.jsonBurnin == null) c.jsonBurnin = defaultJsonBurnin;
        IvrChannelConfigDto.LiveOptions lo = c.liveOptions;
        if (lo.videoInput == null) lo.videoInput = c.input;
        if (lo.audioInput == null) lo.audioInput = c.audioInput;
        if (!c.record) {
            c.input = null;
            c.burnin = null;
            c.jsonBurnin = null;
        }
        // The disable flag removes a burn-in even when it came from the defaults.
        if (c.burnin != null && c.burnin.disable) c.burnin = null;
        if (c.jsonBurnin != null && c.jsonBurnin.disable) c.jsonBurnin = null;
        if (!c.recordAudio) c.audioInput = null;
        if (!c.liveView) {
            lo.audioInput = null;
            lo.videoInput = null;
        }
        // audio defaults to false, so live audio stays off unless it is requested.
        if (!lo.audio) lo.audioInput = null;
    }
}
