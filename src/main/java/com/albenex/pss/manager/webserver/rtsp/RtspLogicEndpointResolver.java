/*
 * Turns a request path into a new live data source. The path is split into a kind with optional
 * codec suffixes and a name; the kind picks a device, operator or configured-output stream from
 * the logic's live stream manager, and the stream is wrapped with codecs from the settings as
 * overridden by the suffixes. A path that does not fit this shape, or names no stream, gives null.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.device.stream.StreamAllowedActions;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAvStreamDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.util.Log;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The live endpoints of the server, as the ONVIF encoder hands them out:
 * /devices[codecs]/DID, /operator[codecs]/USERNAME and /output[codecs]/INDEX (0-based index of the
 * RTSP outputs of the settings), where [codecs] may be ".a-aac" (AAC audio rather than the setting)
 * and ".v-mpeg4" (MPEG-4 video rather than the setting).
 */
class RtspLogicEndpointResolver implements RtspEndpointResolver {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    RtspLogicEndpointResolver(Logic logic) {
        this.logic = logic;
    }

    @Override
    public RtspDataSource resolve(String path, RtspIdentity identity, RtspGlobals globals) {
        // Outer slashes are dropped first, so "/devices/42/" and "devices/42" both give two parts;
        // any other depth, such as "/devices/a/b", is rejected.
        String[] bits = path.replaceAll("^/+|/+$", "").split("/");
        if (bits.length != 2) {
            return null;
        }
        String[] kindAndCodecs = bits[0].split("\\.");
        // The name is URL-decoded, so "/operator/a%20b" looks up "a b".
        String name = URLDecoder.decode(bits[1], StandardCharsets.UTF_8);
        Settings.RtspVideoCodec vcodec = logic.getSettings().getRtspVideoCodec();
        Settings.RtspAudioCodec acodec = logic.getSettings().getRtspAudioCodec();
        // Suffixes apply in order, a later one overriding an earlier one: "devices.a-aac.a-ulaw"
        // ends with μ-law; an unknown suffix rejects the whole path.
        for (int i = 1; i < kindAndCodecs.length; i++) {
            switch (kindAndCodecs[i]) {
                case "a-aac": acodec = Settings.RtspAudioCodec.AAC; break;
                case "a-ulaw": acodec = Settings.RtspAudioCodec.G711_ULAW; break;
                case "v-mpeg4": vcodec = Settings.RtspVideoCodec.MPEG4; break;
                case "v-h264": vcodec = Settings.RtspVideoCodec.H264; break;
                default: return null;
            }
        }
        LiveStreamManager lsm = logic.deviceLogic().getLiveStreamManager();
        AvStream stream;
        AvStreamBackChannelGroup backChannel = null;
        switch (kindAndCodecs[0]) {
            case "devices":
                stream = lsm.getDeviceStream(name, null, StreamAllowedActions.StreamType.LIVEVIEW);
                // A back channel is added only for device streams, and only when the settings
                // enable back-channel audio.
                if (stream != null && logic.getSettings().get().isRtspBackChannelAudioEnabled()) {
                    backChannel = lsm.getDeviceBackChannelStreamGroup(name);
                }
                break;
            case "operator":
                PssUserOrGroup user = logic.userAndGroupLogic().findPssUser(name);
                stream = user == null ? null : lsm.getOperatorStream(user.getId(), null, StreamAllowedActions.StreamType.LIVEVIEW);
                break;
            case "output":
                stream = outputStream(lsm, name);
                break;
            default:
                return null;
        }
        if (stream == null) {
            LOG.info("RTSP %s: no stream at %s", identity, path);
            return null;
        }
        AvStreamConstraints c = new AvStreamConstraints();
        // With no codec in the settings and no suffix, video falls back to H.264 and audio to AAC.
        c.videoCodec = vcodec == null ? Codec.H264 : vcodec.toCodec();
        c.audioCodec = acodec == null ? Codec.AAC : acodec.toCodec();
        if (c.audioCodec == Codec.ULAW) {
            // μ-law is always sent as 8000 Hz mono, whatever the source's audio is.
            c.audioSampleRate = 8000;
            c.audioChannels = 1;
        }
        String sourceName = path;
        return new RtspAvStreamDataSource(sourceName, globals.executor, stream, false, c,
            () -> LOG.info("RTSP %s plays %s", identity, sourceName), backChannel);
    }

    private AvStream outputStream(LiveStreamManager lsm, String index) {
        int i;
        try {
            // A non-numeric index, or one outside the list, gives null; with two outputs,
            // "/output/2" finds nothing.
            i = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return null;
        }
        List<RtspOutput> outputs = logic.getSettings().getRtspOutputs();
        if (outputs == null || i < 0 || i >= outputs.size()) {
            return null;
        }
        RtspOutput output = outputs.get(i);
        if (output.isOperatorOutput()) {
            // An operator output gives whatever the manager returns for that operator, null
            // included, with no blue-screen fallback.
            return lsm.getOperatorStream(output.getOperator().getId(), null, StreamAllowedActions.StreamType.LIVEVIEW);
        }
        if (output.isDeviceOutput()) {
            AvStream s = lsm.getDeviceStream(output.getDevice().getLongId(), null, StreamAllowedActions.StreamType.LIVEVIEW);
            if (s != null) {
                return s;
            }
        }
        // Reached by a device output whose device has no stream and by an output that is neither
        // operator nor device.
        return lsm.getBlueScreen(UiBundle.Key.StreamOperatorNotAssigned);
    }
}
