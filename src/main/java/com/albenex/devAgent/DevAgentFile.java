package com.albenex.devAgent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A file on a device that its agent offers to the server: name, size, timing, flags, the
 * recording it belongs to, and its elements when it is made of several.
 */
public class DevAgentFile {
   public String name;
   public long length;
   public Date startTime;
   /** The duration in seconds, when known. */
   public Number duration;
   public int flags;
   public UUID recordingUuid;
   public Integer recordingFileIndex;
   /** The operator, as an opaque JSON value. */
   public Object operator;
   public List<DevAgentFile> elements;

   public DevAgentFile() {
   }

   public DevAgentFile(String name, long length, int flags) {
      this.name = name;
      this.length = length;
      this.flags = flags;
   }
}
