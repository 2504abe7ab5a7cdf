package com.albenex.pss.manager.logic.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where the last stage of a download pipe writes the file (a stored file held exclusively, see
 * ExclusiveFileStoreFile); closing it releases the file.
 */
public interface DownloadPipeOutputFile extends Closeable {

    /** Opens the file for writing from its start. */
    OutputStream write() throws IOException;

    /** The file's name, used as the local file name of what is written. */
    String getFileName();
}
