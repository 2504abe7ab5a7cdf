package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;

import java.io.Closeable;
import java.io.File;

import jakarta.ws.rs.core.StreamingOutput;

public interface HttpResourceReadable extends StreamingOutput, Closeable {

  /**
   * Returns the exact length of the data that will be written to the output
   * stream if it is available before write occurs. If not available returns
   * null.
   *
   * @return the exact length of the data that can be written if it is
   * available, else null
   */
  public Long getExactLength();

  /**
   * Unlike getExactLength this never returns null, so callers can size buffers or progress before
   * the length is known.
   */
  public long getEstimatedLength();

  /**
   * Can fail when the file store is unavailable, so callers must handle that even when only length
   * or streaming is needed.
   */
  public File getFile() throws FileStoreUnavailableException;
}
