/*
 * Storage handle for one recorded stream file. The channel is opened with an initial space
 * reservation, and more space is requested through increaseAllocation, which can fail with
 * FilesystemFull. The file is finalised with recordingComplete, carrying codec, size, duration and
 * digest, or dropped with recordingAborted.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.WritableByteChannel;

public interface LocalVideoInputRecorderFile {
    WritableByteChannel openForWriting(byte streamNumber, long initialReserveSize) throws IOException, FilesystemFull, FileStoreLockException;
    void increaseAllocation(long additionalBytes) throws IOException, FilesystemFull;

    void recordingComplete(Codec toVideoCodec, int width, int height, VideoDar videoDar, int audioRateHz, Codec fromAudioCodec, long durationMs, boolean moov, long size, Digest digest);
    void recordingAborted();

    InputStream reopenForDigest() throws IOException;
}
