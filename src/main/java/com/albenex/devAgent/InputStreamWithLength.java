package com.albenex.devAgent;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of known length, such as a firmware image read from the server.
 */
public class InputStreamWithLength extends FilterInputStream {
   private final long length;

   public InputStreamWithLength(InputStream in, long length) {
      super(in);
      this.length = length;
   }

   /** The number of bytes the stream holds. */
   public long getLength() {
      return length;
   }
}
