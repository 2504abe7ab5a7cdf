/*
 * Holds one received message: its version, capability flags, the media streams on offer, and the
 * audio back-channel streams with their encodings. The fields are public and are filled by Gson
 * reflection, with SerializedName mapping snake_case keys. Getters on Stream supply defaults for
 * fields the sender leaves out or zero.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.google.gson.annotations.SerializedName;

import java.awt.Dimension;
import java.util.List;

public class AlbenexStreamRxMessageDto {
   /**
    * Each constant carries the same text as its name, and toString returns that text, so printing
    * a capability gives its wire value.
    */
   public static enum Capability {
      backStream ("backStream"),
      stop ("stop"),
      selective_streams ("selective_streams");

      private final String value;

      private Capability(String value) {
         this.value = value;
      }

      public String getValue() {
         return value;
      }

      @Override
      public String toString() {
         return value;
      }
   }

   public Integer ver;
   public List<Capability> capabilities;
   public List<Stream> streams;
   public List<AudioBackStream> backStreams;

   public static class Stream {
      public Integer idx;
      public String type;
      public String codec;
      public int timebase;
      public int sample_rate;
      public int sample_bits;
      public int channels;
      public String channel_desc;
      public List<String> headers;
      public String framing;
      public Dimension dar;

      /**
       * The type and codec strings are compared exactly and are case-sensitive. A null type makes
       * every check false.
       */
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

      /**
       * A missing or zero timebase falls back to 1000000.
       */
      public int getTimebase() {
         if (timebase == 0) {
            return 1000000;
         }
         return timebase;
      }

      public int getSampleBits() {
         // A missing sample size becomes 8 bits only for ULAW audio. Every other codec returns the
         // raw value, which may be 0.
         if (sample_bits == 0 && isUlaw()) {
            return 8;
         }
         return sample_bits;
      }

      public String getFraming() {
         // H264 video without framing defaults to annexb_nals. Any other stream returns the raw
         // value, which may be null.
         if (framing == null && isH264()) {
            return "annexb_nals";
         }
         return framing;
      }
   }

   public static class AudioBackStream {
      public Integer idx;
      public String type;
      public List<Encoding> encodings;

      public Integer getIdx() {
         return idx;
      }

      public static class Encoding {
         @SerializedName("encoding_idx")
         public Integer encodingIdx;
         public String codec;
         public Integer channels;
         @SerializedName("sample_rates")
         public List<Integer> sampleRates;

         /**
          * This constructor leaves encodingIdx null.
          */
         public Encoding(String codec,
                         int channels,
                         List<Integer> sampleRates) {
            this.codec = codec;
            this.channels = channels;
            this.sampleRates = sampleRates;
         }
      }
   }
}
