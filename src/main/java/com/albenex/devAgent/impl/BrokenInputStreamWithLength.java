package com.albenex.devAgent.impl;

import com.albenex.devAgent.InputStreamWithLength;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that cannot be read: every read fails with the given reason. Returned when an image
 * cannot be fetched at all.
 */
class BrokenInputStreamWithLength extends InputStreamWithLength {
   BrokenInputStreamWithLength(String reason) {
      super(new InputStream() {
         @Override
         public int read() throws IOException {
            throw new IOException(reason);
         }
      }, 0);
   }
}
