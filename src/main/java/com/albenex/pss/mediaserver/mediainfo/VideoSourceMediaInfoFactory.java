/*
 * Builds a VideoSourceMediaInfo for a video source through two callback-driven reads: the metadata
 * read fills format, duration and the first video stream, and then a frame read near an offset
 * records where one thumbnail frame's bytes lie instead of decoding pixels. Before the frame read,
 * a thumbnail stream is picked by walking the stream list with a pixel-count ranking. The result
 * goes to a BiConsumer as either (info, null) or (null, error). A blocking wrapper waits on that
 * callback for callers that need a return value.
 */
package com.albenex.pss.mediaserver.mediainfo;

import com.albenex.pss.mediaserver.MediaResource;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

public class VideoSourceMediaInfoFactory {
    /**
     * Streams whose frame area is above this get a TOO_BIG thumbnail instead of a frame read, and
     * the ranking treats any area above it as worse.
     */
    private static final int MAX_THUMBNAIL_PIXEL_COUNT = 8847360;
    /**
     * Target area of 81920 pixels; the ranking prefers the count that is closer to this by ratio.
     */
    private static final int IDEAL_PIXEL_COUNT = 320 * 256;

    /**
     * A null exactOffset means the default thumbnail offset for the duration is used; on every
     * path shown, the consumer gets either (null, error) or (info, null).
     */
    public static void createVideoSourceMediaInfo(RandomAccessVideoSource src, Double exactOffset, BiConsumer<VideoSourceMediaInfo, String> resultConsumer, Metrics metrics) {
        src.readMetadata(98, new VideoSourceMetadataReceiver() {
            @Override
            public void receiveMeta(VideoSourceMetadata metadata, String error, int metaFlags) {
                if (error != null) {
                    resultConsumer.accept(null, error);
                    return;
                }
                VideoSourceMediaInfo mi = new VideoSourceMediaInfo();
                mi.v = 2;
                mi.format = metadata.formatInfo;
                mi.duration = metadata.duration;
                // Without a video stream no frame is read, and a NO_VIDEO thumbnail is reported.
                if (metadata.video == null) {
                    mi.thumb = VideoThumbnailMediaInfo.forError(VideoThumbnailMediaInfo.ThumbnailUnavailableReason.NO_VIDEO);
                    resultConsumer.accept(mi, null);
                    return;
                }
                mi.video = VideoStreamMediaInfo.fromMeta(metadata.video);
                // pick the stream best suited for a thumbnail
                VideoStreamMetadata thumbVideoMeta = metadata.video;
                // Advances only while the next stream ranks better, so the walk stops at the first
                // stream that is no improvement instead of checking every stream.
                while (thumbVideoMeta.nextStream != null && isBetterThumbnailMeta(thumbVideoMeta.nextStream, thumbVideoMeta)) {
                    thumbVideoMeta = thumbVideoMeta.nextStream;
                }
                // A smaller stream always outranks one over the limit, so TOO_BIG here means the
                // walk reached no stream under it.
                if (isTooBigForThumbnail(thumbVideoMeta)) {
                    mi.thumb = VideoThumbnailMediaInfo.forError(VideoThumbnailMediaInfo.ThumbnailUnavailableReason.TOO_BIG);
                    resultConsumer.accept(mi, null);
                    return;
                }
                boolean exact = exactOffset != null;
                // Example: with exactOffset null, the offset comes from
                // getDefaultThumbnailOffset(duration), and the flags below take 4096 instead of
                // 256.
                double offset = exactOffset != null ? exactOffset.doubleValue() : MediaResource.getDefaultThumbnailOffset(metadata.duration);
                int flags =
                        (exact ? 256 : 4096)
                        | 2
                        | 0x10000
                        | 0x80000
                        | 0x800000
                        | thumbVideoMeta.streamFlag;
                // Effectively final copy that the anonymous receiver can capture; thumbVideoMeta
                // itself is reassigned in the loop.
                VideoStreamMetadata fThumbVideoMeta = thumbVideoMeta;
                src.readFrames(offset, 0.1, 0.0, 365. * 86400., flags, 0, new VideoFrameReceiver() {
                            // Setup entries are attached to a thumbnail only if they arrive before
                            // the frame that creates it, because the list is copied into an array
                            // at that point.
                            ArrayList<VideoThumbnailMediaInfo.VideoThumbnailSetupFrame> setupFrames = new ArrayList<>();
                            @Override
                            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                                // The fixed header is 12 bytes: an 8-byte offset and a 4-byte
                                // size. Shorter or null frames are dropped.
                                if (frame == null || frame.remaining() < 12) {
                                    // something is wrong, but not much we can do
                                    return;
                                }
                                long offset = frame.getLong();
                                int size = frame.getInt();
                                if ((flags & 0x10) != 0) {
                                    VideoThumbnailMediaInfo.VideoThumbnailSetupFrame setup = new VideoThumbnailMediaInfo.VideoThumbnailSetupFrame();
                                    setup.offset = offset;
                                    setup.size = size;
                                    setupFrames.add(setup);
                                    return;
                                }
                                // Each non-setup frame replaces mi.thumb, so if several arrive the
                                // last one wins.
                                mi.thumb = new VideoThumbnailMediaInfo();
                                // The stream is stored on the thumbnail only when it differs from
                                // the stream already in mi.video.
                                if (metadata.video != fThumbVideoMeta) {
                                    mi.thumb.video = VideoStreamMediaInfo.fromMeta(fThumbVideoMeta);
                                }
                                mi.thumb.offset = offset;
                                mi.thumb.size = size;
                                if (!setupFrames.isEmpty()) {
                                    mi.thumb.setup = setupFrames.toArray(new VideoThumbnailMediaInfo.VideoThumbnailSetupFrame[setupFrames.size()]);
                                }
                                // An optional trailer follows: an unsigned 16-bit length, then
                                // that many UTF-8 bytes of a file name.
                                if (frame.remaining() > 2) {
                                    int fileNameLen = frame.getShort() & 0xFFFF;
                                    // A zero length, or one longer than the bytes left, leaves
                                    // file unset and avoids a BufferUnderflowException.
                                    if (fileNameLen > 0 && fileNameLen <= frame.remaining()) {
                                        byte[] fileNameBytes = new byte[fileNameLen];
                                        frame.get(fileNameBytes);
                                        mi.thumb.file = new String(fileNameBytes, StandardCharsets.UTF_8);
                                    }
                                }
                            }
                            @Override
                            public void finished(double lastFrameTimeIncluded, String error, int flags) {
                                // A read error discards the partly built info, even if a thumbnail
                                // frame was already recorded.
                                if (error != null) {
                                    resultConsumer.accept(null, error);
                                    return;
                                }
                                if (mi.thumb == null) {
                                    mi.thumb = VideoThumbnailMediaInfo.forError(VideoThumbnailMediaInfo.ThumbnailUnavailableReason.NO_VIDEO);
                                }
                                resultConsumer.accept(mi, null);
                            }
                        }, ReadFrameFlowControl.unthrottled(), metrics);
            }
        }, metrics);
    }

    /**
     * Blocks until the callback fires, then returns the info or throws the error string as an
     * IOException.
     */
    public static VideoSourceMediaInfo syncCreateVideoSourceMediaInfo(RandomAccessVideoSource src, Double exactOffset, Metrics metrics) throws IOException, InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<String> rerr = new AtomicReference<String>();
        AtomicReference<VideoSourceMediaInfo> result = new AtomicReference<VideoSourceMediaInfo>();
        createVideoSourceMediaInfo(src, exactOffset, (mediaInfo, error) -> {
            result.set(mediaInfo);
            rerr.set(error);
            // The flag is set under the monitor the waiter holds. A callback that runs before
            // wait() starts, even on this same thread, is therefore still seen.
            synchronized (done) {
                done.set(true);
                done.notifyAll();
            }
        }, metrics);
        synchronized (done) {
            while (!done.get()) {
                done.wait();
            }
            if (rerr.get() != null) {
                throw new IOException(rerr.get());
            }
        }
        return result.get();
    }

    /**
     * Example: 1920x1080 gives 2073600 pixels, which is under the limit.
     */
    static boolean isTooBigForThumbnail(VideoStreamMetadata vsm) {
        Dimension s = vsm.getSafeFrameSize();
        int pc = s.width * s.height;
        return pc > MAX_THUMBNAIL_PIXEL_COUNT;
    }

    static boolean isBetterThumbnailMeta(VideoStreamMetadata vsm1, VideoStreamMetadata vsm2) {
        Dimension s1 = vsm1.getSafeFrameSize();
        Dimension s2 = vsm2.getSafeFrameSize();
        int pc1 = s1.width * s1.height;
        int pc2 = s2.width * s2.height;
        return isBetterThumbnailPixelCount(pc1, pc2);
    }

    /**
     * The first argument is the candidate, and the result says whether it beats the second; the
     * names describe the order after the swap.
     */
    private static boolean isBetterThumbnailPixelCount(int pcSmall, int pcBig) {
        // Swaps so the first argument is the smaller area and inverts the answer; the recursion
        // runs at most once.
        if (pcSmall > pcBig) {
            return !isBetterThumbnailPixelCount(pcBig, pcSmall);
        }
        if (pcBig > MAX_THUMBNAIL_PIXEL_COUNT) {
            return true;
        }
        // When both areas are at or above the ideal, the smaller one is closer to it. Equal counts
        // in this range also give true.
        if (pcSmall >= IDEAL_PIXEL_COUNT) {
            return true;
        }
        if (pcBig <= IDEAL_PIXEL_COUNT) {
            return false;
        }
        // The ideal lies between the two areas, so the smaller wins when it is closer by ratio.
        // The products are widened to long because they pass the int range. Example: 57600
        // (320x180) against 230400 (640x360) gives 13271040000 > 6710886400, so the smaller wins.
        return ((long)pcBig * (long)pcSmall) > ((long)IDEAL_PIXEL_COUNT * (long)IDEAL_PIXEL_COUNT);
    }
}
