package com.albenex.pss.manager.webserver.rtsp.sdp;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.h264.H264ExtraData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * One media section of a session description (RFC 4566): its type ("video" or "audio"), payload
 * type, the rtpmap and fmtp values of that payload, and the control name a client sets it up by.
 */
public class SdpMedia {
    public final String type;
    public final int payloadType;
    public String rtpmap;
    public String fmtp;
    public String controlName;

    public SdpMedia(String type, int payloadType) {
        this.type = type;
        this.payloadType = payloadType;
    }

    /** The section for a video stream, or null for a codec that cannot be described. */
    public static SdpMedia forVideo(RtspVideoStreamMetadata meta, int payloadType, String controlName) {
        SdpMedia m = new SdpMedia("video", payloadType);
        m.controlName = controlName;
        if (meta.codec == Codec.H264) {
            m.rtpmap = "H264/" + meta.clock;
            StringBuilder fmtp = new StringBuilder("packetization-mode=1");
            H264ExtraData ed = H264ExtraData.fromCodecExtraData(meta.codecData);
            if (ed != null && ed.hasSpsAndPps()) {
                List<String> sets = new ArrayList<>();
                String profileLevel = null;
                for (ByteBuffer nal : ed.getNals()) {
                    byte[] b = new byte[nal.remaining()];
                    nal.get(b);
                    if (profileLevel == null && b.length >= 4 && (b[0] & 0x1f) == 7) {
                        profileLevel = HexFormat.of().formatHex(b, 1, 4);
                    }
                    sets.add(Base64.getEncoder().encodeToString(b));
                }
                if (profileLevel != null) {
                    fmtp.append(";profile-level-id=").append(profileLevel);
                }
                fmtp.append(";sprop-parameter-sets=").append(String.join(",", sets));
            }
            m.fmtp = fmtp.toString();
        } else if (meta.codec == Codec.MPEG4) {
            m.rtpmap = "MP4V-ES/" + meta.clock;
            m.fmtp = "profile-level-id=1" + (meta.codecData == null ? "" : ";config=" + HexFormat.of().formatHex(meta.codecData));
        } else {
            return null;
        }
        return m;
    }

    /** The section for an audio stream, or null for a codec that cannot be described. */
    public static SdpMedia forAudio(RtspAudioStreamMetadata meta, int payloadType, String controlName) {
        SdpMedia m = new SdpMedia("audio", payloadType);
        m.controlName = controlName;
        if (meta.codec == Codec.AAC) {
            m.rtpmap = "MPEG4-GENERIC/" + meta.clock + "/" + Math.max(1, meta.channels);
            m.fmtp = "streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3"
                + (meta.codecData == null ? "" : ";config=" + HexFormat.of().formatHex(meta.codecData));
        } else if (meta.codec == Codec.ULAW) {
            m.rtpmap = "PCMU/" + meta.clock;
        } else if (meta.codec == Codec.ALAW) {
            m.rtpmap = "PCMA/" + meta.clock;
        } else {
            return null;
        }
        return m;
    }

    /** The clock rate of the rtpmap, or 0 when it has none. */
    public int getClock() {
        if (rtpmap == null) {
            return 0;
        }
        String[] bits = rtpmap.split("/");
        try {
            return bits.length > 1 ? Integer.parseInt(bits[1].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The encoding name of the rtpmap, upper case, or null. */
    public String getEncodingName() {
        return rtpmap == null ? null : rtpmap.split("/")[0].trim().toUpperCase(java.util.Locale.ROOT);
    }

    /** The value of one fmtp parameter, or null. */
    public String getFmtpParameter(String name) {
        if (fmtp == null) {
            return null;
        }
        for (String p : fmtp.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return p.substring(eq + 1).trim();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("m=").append(type).append(" 0 RTP/AVP ").append(payloadType).append("\r\n");
        if (rtpmap != null) {
            sb.append("a=rtpmap:").append(payloadType).append(' ').append(rtpmap).append("\r\n");
        }
        if (fmtp != null) {
            sb.append("a=fmtp:").append(payloadType).append(' ').append(fmtp).append("\r\n");
        }
        if (controlName != null) {
            sb.append("a=control:").append(controlName).append("\r\n");
        }
        return sb.toString();
    }
}
