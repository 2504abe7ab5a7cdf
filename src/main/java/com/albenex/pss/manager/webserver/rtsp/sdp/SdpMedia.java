package com.albenex.pss.manager.webserver.rtsp.sdp;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.RtpFrameDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2ExtraData;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2VolHeader;

import java.awt.Dimension;
import java.io.IOException;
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

    /**
     * The video stream the section describes, with a depacketizer for its payload; null when it
     * is not video or its codec cannot be received (H.264, MPEG-4 visual and JPEG can). The frame
     * size comes from the parameter sets in the fmtp, and is null when they are not given there.
     *
     * @param dar the display aspect ratio of the stream, or null for square pixels
     */
    public RtspVideoStreamMetadata toVideoStreamMetadata(VideoDar dar) {
        String encoding = getEncodingName();
        int clock = getClock();
        if (!"video".equals(type) || encoding == null || clock <= 0) {
            return null;
        }
        Codec codec;
        Dimension frameSize = null;
        byte[] codecData = null;
        if (encoding.equals("H264")) {
            codec = Codec.H264;
            String sets = getFmtpParameter("sprop-parameter-sets");
            if (sets != null) {
                List<ByteBuffer> nals = new ArrayList<>();
                for (String set : sets.split(",")) {
                    try {
                        nals.add(ByteBuffer.wrap(Base64.getDecoder().decode(set.trim())));
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
                H264ExtraData ed = H264ExtraData.fromNals(nals);
                if (ed != null) {
                    codecData = ed.toExtraData();
                    try {
                        H264Sps sps = ed.decodeSps();
                        if (sps != null) {
                            frameSize = new Dimension(sps.frameWidth, sps.frameHeight);
                        }
                    } catch (IOException e) {
                        // the size is learnt from the parameter sets in the stream
                    }
                }
            }
        } else if (encoding.equals("MP4V-ES")) {
            codec = Codec.MPEG4;
            String config = getFmtpParameter("config");
            if (config != null) {
                try {
                    codecData = HexFormat.of().parseHex(config);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                Mpeg4Part2VolHeader vol = new Mpeg4Part2ExtraData(codecData).volHeader;
                if (vol != null) {
                    frameSize = new Dimension(vol.width, vol.height);
                }
            }
        } else if (encoding.equals("JPEG")) {
            // the size and sampling come with each frame
            codec = Codec.JPEG;
        } else {
            return null;
        }
        byte[] depacketizerCodecData = codecData;
        return new RtspVideoStreamMetadata(new VideoStreamMetadata(codec, frameSize, dar, 0, codecData), clock,
                tscond -> new RtpFrameDepacketizer(codec, tscond, dar, 0, 0, 0, depacketizerCodecData));
    }

    /**
     * The audio stream the section describes, with a depacketizer for its payload; null when it
     * is not audio or its codec cannot be received (AAC in the AAC-hbr or AAC-lbr mode, G.711
     * mu-law and A-law can).
     */
    public RtspAudioStreamMetadata toAudioStreamMetadata() {
        String encoding = getEncodingName();
        int clock = getClock();
        if (!"audio".equals(type) || encoding == null || clock <= 0) {
            return null;
        }
        String[] bits = rtpmapOrStatic().split("/");
        int channels = 1;
        if (bits.length > 2) {
            try {
                channels = Math.max(1, Integer.parseInt(bits[2].trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        Codec codec;
        byte[] codecData = null;
        int sampleBits;
        int sizeLength = 0;
        int indexLength = 0;
        int indexDeltaLength = 0;
        if (encoding.equals("MPEG4-GENERIC")) {
            codec = Codec.AAC;
            sampleBits = 16;
            String config = getFmtpParameter("config");
            try {
                codecData = config == null ? null : HexFormat.of().parseHex(config);
                sizeLength = parseFmtpInt("sizelength");
                indexLength = parseFmtpInt("indexlength");
                indexDeltaLength = parseFmtpInt("indexdeltalength");
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (sizeLength <= 0) {
                return null;
            }
        } else if (encoding.equals("PCMU")) {
            codec = Codec.ULAW;
            sampleBits = 8;
        } else if (encoding.equals("PCMA")) {
            codec = Codec.ALAW;
            sampleBits = 8;
        } else {
            return null;
        }
        int aacSizeLength = sizeLength;
        int aacIndexLength = indexLength;
        int aacIndexDeltaLength = indexDeltaLength;
        return new RtspAudioStreamMetadata(new AudioStreamMetadata(codec, clock, sampleBits, channels, codecData, null), clock,
                tscond -> new RtpFrameDepacketizer(codec, tscond, null, aacSizeLength, aacIndexLength, aacIndexDeltaLength, null));
    }

    /** An integer fmtp parameter, 0 when it is not given. */
    private int parseFmtpInt(String name) {
        String value = getFmtpParameter(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The clock rate of the rtpmap, or 0 when it has none. */
    public int getClock() {
        String rtpmap = rtpmapOrStatic();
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
        String rtpmap = rtpmapOrStatic();
        return rtpmap == null ? null : rtpmap.split("/")[0].trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * The rtpmap, or for a static payload type given without one, the encoding RFC 3551 assigns
     * it (G.711 and JPEG, the ones that can be received); null if neither.
     */
    private String rtpmapOrStatic() {
        if (rtpmap != null) {
            return rtpmap;
        }
        return switch (payloadType) {
            case 0 -> "PCMU/8000";
            case 8 -> "PCMA/8000";
            case 26 -> "JPEG/90000";
            default -> null;
        };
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
