/*
 * Replays a recorded MP4 or MOV stream through a recovery DownloadPipe into dest, returning the
 * pipe's video info and writing the stored byte count into outSize.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeOutputFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.mutable.MutableLong;
import org.bouncycastle.util.Arrays;

public class LocalVideoInputUtil {
    public static VideoDownloadInfo recoverFile(InputStream input, long srcSize, boolean movFile, DownloadPipeOutputFile dest, MutableLong outSize) throws IOException {
        DownloadPipe pipe = null;
        try {
            // movFile chooses the MOV or MP4 recovery type; the progress and warning callbacks are
            // ignored.
            pipe = DownloadPipe.create(movFile ? PssFileType.MOV_RECOVER : PssFileType.MP4_RECOVER, null, false,
                    progress -> {},
                    warning -> {},
                    dest,
                    srcSize,
                    null,
                    null,
                    null,
                    null,
                    dest.getFileName(),
                    GeoFixEntry.GeoLocationSource.USER,
                    null);

            while (true) {
                byte[] data = new byte[4096];
                int len = input.read(data);
                // A negative read means end of stream; bytesExhausted tells the pipe that no more
                // input follows.
                if (len < 0) {
                    pipe.bytesExhausted();
                    break;
                }
                // Short reads are trimmed, e.g. 1000 bytes read gives a 1000-byte array, since
                // feed is given the whole array.
                if (len != data.length) {
                    data = Arrays.copyOf(data, len);
                }
                pipe.feed(data);
            }
        } finally {
            // Shutdown runs even when reading throws.
            if (pipe != null) {
                pipe.shutdown();
            }
        }
        outSize.setValue(pipe.getBytesWrittenToStorage());
        return pipe.getVideoInfo(false);
    }
}
