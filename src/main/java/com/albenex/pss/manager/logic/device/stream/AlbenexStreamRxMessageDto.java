/*
 * Gson binds the peer's JSON announcement to these types: a version number and a list of stream
 * descriptions. The getters fill in defaults for fields the sender leaves out.
 */
package com.albenex.pss.manager.logic.device.stream;

import java.awt.Dimension;
import java.util.List;

public class AlbenexStreamRxMessageDto {

    public Integer ver;
    public List<Stream> streams;

    public static class Stream {
        public Integer idx;
        /**
         * audio, video, orientation
         */
        public String type;
        /**
         * ULAW, MP2, PCM_S16LE, AAC, H264, MPEG4
         */
        public String codec;

        // hz, defaults to microsecond
        public int timebase;

        // audio only
        public int sample_rate;
        public int sample_bits;
        public int channels;
        public String channel_desc;

        public List<String> headers;

        // h264 only
        public String framing;

        /**
         * Width and height give the display aspect ratio; when absent, square pixels are assumed.
         */
        public Dimension dar;

        public boolean isAudio() {
            return "audio".equals(type);
        }

        public boolean isVideo() {
            return "video".equals(type);
        }

        public boolean isUlaw() {
            return isAudio() && "ULAW".equals(codec);
        }

        public boolean isH264() {
            return isVideo() && "H264".equals(codec);
        }

        public int getTimebase() {
            // An omitted timebase reads as 0 and becomes 1,000,000 Hz.
            return timebase == 0 ? 1_000_000 : timebase;
        }

        public int getSampleBits() {
            // ULAW with no sample_bits defaults to 8; other codecs must send the value.
            if (sample_bits == 0 && isUlaw()) {
                return 8;
            }
            return sample_bits;
        }

        public String getFraming() {
            // H264 without framing defaults to Annex B.
            if (framing == null && isH264()) {
                return "annexb_nals";
            }
            return framing;
        }
    }

}
