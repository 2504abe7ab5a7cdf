package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.RtspOutputIp;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration the ONVIF server works from: one entry per ONVIF encoder (the RTSP outputs
 * and output addresses it serves) and one per RTSP output stream (which device it shows and in
 * which codecs). The codec names match those of Settings.RtspVideoCodec and
 * Settings.RtspAudioCodec.
 */
public class OnvifConfigDto {

    public enum OnvifDeviceVideoCodec {
        MPEG4,
        H264
    }

    public enum OnvifDeviceAudioCodec {
        G711_ULAW,
        AAC
    }

    /** One ONVIF encoder: its identity and the RTSP outputs and output addresses it serves. */
    public static class OnvifEncoderConfigDto {
        public String identifier;
        public String displayName;
        public int outputsPerIp;
        public int[] rtspOutputs = new int[0];
        public List<RtspOutputIp> rtspOutputIps = new ArrayList<>();
    }

    /** One RTSP output stream: the identifier of what it shows and its codecs. */
    public static class OnvifStreamConfigDto {
        public String identifier;
        public OnvifDeviceVideoCodec videoCodec;
        public OnvifDeviceAudioCodec audioCodec;
        public int audioChannels;
        public int audioSampleRate;
        public int audioBitRate;

        public int getAudioChannels() {
            return audioChannels;
        }

        public int getAudioSampleRate() {
            return audioSampleRate;
        }

        public int getAudioBitRate() {
            return audioBitRate;
        }
    }
}
