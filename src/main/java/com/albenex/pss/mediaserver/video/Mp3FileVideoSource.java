/*
 * Indexes an MPEG audio file as an audio-only source: the whole stream is read into memory and
 * then scanned for frame headers. Each accepted frame becomes an index entry holding its start
 * time and its encoded position and size. Times add up from each frame's sample count and sample
 * rate. The first accepted frame sets the stream's sample rate and channel count, and the built
 * indexes are cached under the stream's hash key.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * An MPEG audio file (MP3, also layers I and II) served as an audio-only source: the whole file is
 * read once to find its frames (skipping an ID3v2 tag and anything between frames), which make its
 * audio index.
 */
public class Mp3FileVideoSource extends BaseIndexedFileVideoSource {

    private static final Log LOG = Log.makeLog();

    private static final int[][] BITRATES = {
        // MPEG-1 layer I, II, III
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        // MPEG-2/2.5 layer I, II & III
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };
    /**
     * Indexed by the 2-bit version field; index 1 is null because parseHeader rejects that version
     * before the lookup.
     */
    private static final int[][] SAMPLE_RATES = {
        {11025, 12000, 8000}, // MPEG-2.5
        null,
        {22050, 24000, 16000}, // MPEG-2
        {44100, 48000, 32000}, // MPEG-1
    };

    public Mp3FileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoFormatMediaInfo mediaInfo) {
        super(stream, externalMetadata);
    }

    /** A parsed frame header. */
    record FrameHeader(int length, int sampleRate, int channels, int samples) {
    }

    /** The header at the offset, or null when there is no valid frame header there. */
    static FrameHeader parseHeader(byte[] b, int off) {
        if (off + 4 > b.length || (b[off] & 0xff) != 0xff || (b[off + 1] & 0xe0) != 0xe0) {
            return null;
        }
        int version = (b[off + 1] >> 3) & 3;
        int layerBits = (b[off + 1] >> 1) & 3;
        int bitrateIndex = (b[off + 2] >> 4) & 0xf;
        int rateIndex = (b[off + 2] >> 2) & 3;
        int padding = (b[off + 2] >> 1) & 1;
        int channelMode = (b[off + 3] >> 6) & 3;
        // Field values the tables cannot map are refused here, which keeps the bitrate and sample
        // rate lookups below in range.
        if (version == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        int layer = 4 - layerBits; // 1, 2 or 3
        boolean mpeg1 = version == 3;
        int table = mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4);
        int bitrate = BITRATES[table][bitrateIndex] * 1000;
        int sampleRate = SAMPLE_RATES[version][rateIndex];
        int samples;
        int length;
        if (layer == 1) {
            samples = 384;
            length = (12 * bitrate / sampleRate + padding) * 4;
        } else {
            samples = (layer == 3 && !mpeg1) ? 576 : 1152;
            // MPEG-1 layer III at 128 kbps and 44100 Hz gives 1152/8*128000/44100 = 417 bytes, or
            // 418 with padding; integer division truncates.
            length = samples / 8 * bitrate / sampleRate + padding;
        }
        // Lengths under 4 are rejected, so the scan always moves forward by at least a full
        // header.
        return length < 4 ? null : new FrameHeader(length, sampleRate, channelMode == 3 ? 1 : 2, samples);
    }

    @Override
    protected void startLoadingIndex(Metrics metrics) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        stream.streamRead(0, null, new StreamReadReceiver() {
            @Override
            public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                // Every chunk is copied into the in-memory buffer, so memory use grows with the
                // file size.
                byte[] b = new byte[data.remaining()];
                data.get(b);
                all.write(b, 0, b.length);
                callback.receiveDataComplete(false);
            }

            @Override
            public void finished(boolean eof, boolean stopped, String error) {
                if (error != null) {
                    loadedIndex(null, error, metrics);
                    return;
                }
                try {
                    // Indexing runs inside the finished callback once the whole file has arrived;
                    // any IOException or runtime failure is reported through loadedIndex as an
                    // error.
                    loadedIndex(buildIndexes(all.toByteArray()), null, metrics);
                } catch (IOException | RuntimeException e) {
                    loadedIndex(null, "Cannot index MP3: " + e.getMessage(), metrics);
                }
            }
        }, metrics);
    }

    VideoFileIndexes buildIndexes(byte[] file) throws IOException {
        int pos = 0;
        // skip an ID3v2 tag: "ID3", version, flags, 4 syncsafe size bytes
        if (file.length >= 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            // The size uses 7 bits per byte: size bytes 0, 0, 2 and 1 give 257, so frames are
            // searched from 267, plus 10 more when flag bit 0x10 is set.
            int size = ((file[6] & 0x7f) << 21) | ((file[7] & 0x7f) << 14) | ((file[8] & 0x7f) << 7) | (file[9] & 0x7f);
            pos = 10 + size + ((file[5] & 0x10) != 0 ? 10 : 0);
        }
        int capacity = 1024;
        double[] timestamps = new double[capacity];
        long[] positions = new long[capacity];
        byte[] flags = new byte[capacity];
        int count = 0;
        double time = 0;
        FrameHeader first = null;
        while (pos + 4 <= file.length) {
            FrameHeader h = parseHeader(file, pos);
            // a header counts only when the next frame (or the end of the file) follows it
            if (h == null || (pos + h.length() < file.length && parseHeader(file, pos + h.length()) == null
                    && pos + h.length() + 4 <= file.length)) {
                // A false sync is skipped one byte at a time; a header is kept when the next frame
                // parses or when fewer than 4 bytes follow it.
                pos++;
                continue;
            }
            if (first == null) {
                first = h;
            }
            // The three arrays grow together by doubling from 1024 entries, and they are trimmed
            // to count when handed to the index.
            if (count == capacity) {
                capacity *= 2;
                timestamps = Arrays.copyOf(timestamps, capacity);
                positions = Arrays.copyOf(positions, capacity);
                flags = Arrays.copyOf(flags, capacity);
            }
            // The last frame may run past the end of the file, so its stored size is cut to the
            // bytes actually present.
            int length = Math.min(h.length(), file.length - pos);
            timestamps[count] = time;
            positions[count] = PrecomputedVideoFileIndex.encodePositionAndSize(pos, length);
            flags[count] = 11;
            count++;
            // A 1152-sample frame at 44100 Hz adds about 0.0261 s.
            time += (double) h.samples() / h.sampleRate();
            pos += h.length();
        }
        if (first == null) {
            throw new IOException("no MPEG audio frames found");
        }
        AudioStreamMetadata meta = new AudioStreamMetadata(Codec.MP3, first.sampleRate(), 16, first.channels(), null, null);
        PrecomputedVideoFileIndex.Audio audio = new PrecomputedVideoFileIndex.Audio(meta);
        audio.populate(time, count, Arrays.copyOf(timestamps, count), Arrays.copyOf(positions, count),
                Arrays.copyOf(flags, count), null);
        LOG.trace("Indexed MP3: %s", audio);
        return new VideoFileIndexes(null, List.of(audio), null);
    }

    @Override
    protected VideoFileIndexes readCachedIndexes() {
        return VideoFileIndexCache.getIndexes(stream.getHashKey());
    }

    @Override
    protected void writeCachedIndex(VideoFileIndexes indexes) {
        VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);
    }
}
