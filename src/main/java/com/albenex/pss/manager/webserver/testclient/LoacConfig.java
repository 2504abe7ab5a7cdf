/*
 * Settings for the test client: target URL, API key and secret, per-device options, video sources
 * for uploads and streams, audio back-streams, feathering and log generation. validate checks the
 * required fields in a fixed order and, on the first failure, prints a message to standard error
 * and returns false.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

public class LoacConfig
{
   public String url = "http://localhost:9080";
   public String key, secret;
   public boolean gps;
   public boolean streamInSeparateProcess;
   public LoacDeviceConfig device;
   public LoacVideoConfig video;
   public LoacBackStreamAudioConfig backStreamAudio;
   public LoacFeatheringConfig feathering;
   public LoacLogConfig logs;

   public int logStateTimeSeconds = 10;

   /**
    * Returns true only when every check passes; no check looks at backStreamAudio, feathering or
    * logs.
    */
   public boolean validate()
   {
      if (StringUtil.isEmpty(url))
      {
         System.err.println("No target URL defined");
         return false;
      }
      if (StringUtil.isEmpty(key))
      {
         System.err.println("No key defined");
         return false;
      }
      if (StringUtil.isEmpty(secret))
      {
         System.err.println("No secret defined");
         return false;
      }
      if (device == null)
      {
         System.err.println("Device configuration is required");
         return false;
      }
      if (device.count == 0)
      {
         System.err.println("Device count must be greater than 0");
         return false;
      }
      // && binds tighter than ||, so this fails only if video is absent or both paths and path are
      // empty; e.g. videos=2 with an empty paths list but path set passes.
      if (device.videos > 0 && (video == null || CollectionUtil.isEmpty(video.paths) && StringUtil.isEmpty(video.path)))
      {
         System.err.println("Video configuration is required to upload videos");
         return false;
      }
      // Same rule for streaming: with streamCount=1, either a non-empty streamPaths or a non-empty
      // streamPath is enough.
      if (device.streamCount > 0 && (video == null || CollectionUtil.isEmpty(video.streamPaths) && StringUtil.isEmpty(video.streamPath)))
      {
         System.err.println("Video streamPath is required to enable streaming");
         return false;
      }
      return true;
   }

   public static class LoacDeviceConfig
   {
      /**
       * Field initializers give the defaults; count, videos and streamCount start at zero, so
       * without a count validate fails, and no videos or streams are required.
       */
      public LowOrbitAgentCannon.TestDevice.DeviceType type = LowOrbitAgentCannon.TestDevice.DeviceType.VB400;
      public int count;
      public int devicesPerDock = 10;
      public boolean doWork;
      public long bandwidthPerDevice = 20000000;
      public int videos;
      public int streamCount;
      public String baseDid = "loac-";
      public RfidWorkConfig rfidWork;

      public static class RfidWorkConfig
      {
         public int simultaneousScans;
         public long frequencyMs;
         public long initialDelaySeconds;
         public String idPrefix;
         public int users;
      }
   }

   public static class LoacVideoConfig
   {
      public String path;
      public List<String> paths;
      public int length;
      public String streamPath;
      public List<String> streamPaths;
      public int streamLength = 60;

      public int timeBetweenVideos = 5 * 60;
   }

   public static class LoacBackStreamAudioConfig
   {
      public List<AlbenexStreamRxMessageDto.AudioBackStream> backStreams;

      public String filePathPattern;
   }

   public static class LoacFeatheringConfig
   {
      public int count;
      public int time;
   }

   public static class LoacLogConfig
   {
      public boolean createVideoEvents;
      public int perDevice;
   }
}
