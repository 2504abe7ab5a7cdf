/*
 * Builds frame indexes for an AVI file read through a MediaServerStream, using its header and its
 * two-level index. IndxLoader reads the first 32768 bytes, parses the header, records video and
 * audio format per stream, and starts one IxLoader per stream. Each IxLoader fetches all of its
 * stream's ix chunks with a single multiRead and appends entries with interpolated microsecond
 * timestamps to its own Index. When every stream has finished, allIndexesLoaded turns the video
 * and audio Index into PrecomputedVideoFileIndex objects and hands them to loadedIndex. Any read
 * or parse error is reported through loadedIndex with a message, and finished indexes are cached
 * under the stream's hash key.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.util.AviParser;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AviFileVideoSource extends BaseIndexedFileVideoSource {
    private static Log LOG = Log.makeLog();

    /**
     * One parser is shared by the header loader and every IxLoader.
     */
    private AviParser parser = new AviParser();
    /**
     * Set when the header is parsed; IxLoaders read avih.dwMicroSecPerFrame from it.
     */
    private AviParser.Hdrl hdrl;
    /**
     * IndxLoader replaces both with the Index owned by the matching stream's IxLoader; if a stream
     * type is missing, its empty placeholder stays.
     */
    private Index videoIndex = new Index();
    private Index audioIndex = new Index();

    private Codec vidCodec;
    private Integer frameWidth;
    private Integer frameHeight;
    private Double fps;
    private byte[] videoCodecData = null;

    private Codec audioCodec;
    private int sampleRate;
    private int sampleBits;
    private int channels;

    int depth = 0;
    int dumpedIndexCount = 0;

    public AviFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata streamMetadata) {
        super(stream, streamMetadata);
    }

    private void extractVideoMetadata(AviParser.Strl strl) {
        // Only H264 is recognised; any other handler just logs, and vidCodec stays null.
        if (strl.strh.fccHandler.equals("H264")) {
            vidCodec = Codec.H264;
        } else {
            LOG.error("Don't know which video codec to use for fccHandler " + strl.strh.fccHandler);
        }
        AviParser.VideoStrf strf = (AviParser.VideoStrf)strl.strf;
        this.frameWidth = strf.biWidth;
        this.frameHeight = strf.biHeight;
        // Frame rate is dwRate / dwScale; for example, 30000 / 1001 gives about 29.97.
        this.fps = (1.0 * strl.strh.dwRate) / strl.strh.dwScale;
    }

    private void extractAudioMetadata(AviParser.Strl strl) {
        AviParser.AudioStrf strf = (AviParser.AudioStrf)strl.strf;
        // format tag 2 is Microsoft ADPCM
        if (strf.wFormatTag == 2) {
            this.audioCodec = Codec.ADPCM_MS;
        } else {
            // Any other format tag only logs, and audioCodec stays null.
            LOG.error("Don't know which audio codec to use for wFormatTag " + strf.wFormatTag);
        }
        // These fields are copied even when the format tag was not recognised.
        this.sampleRate = strf.nSamplesPerSec;
        this.sampleBits = strf.wBitsPerSample;
        this.channels = strf.nChannels;
    }

    @Override
    protected void startLoadingIndex(Metrics metrics) {
        LOG.trace("Loading super index");
        // Loading is asynchronous: results arrive through the loaders' dataRead callbacks, not
        // through this call.
        new IndxLoader().loadSuperIndex();
    }

    @Override
    protected VideoFileIndexes readCachedIndexes() {
        // Reads and writes use the same key, stream.getHashKey(), so a file is only indexed again
        // when its key changes.
        return VideoFileIndexCache.getIndexes(stream.getHashKey());
    }

    @Override
    protected void writeCachedIndex(VideoFileIndexes indexes) {
        VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);
    }

    private void allIndexesLoaded() {
        // Only an H264 1280x720 stream with no codec data gets the synthetic decode-to-display
        // offsets in makePrecomputedVideoFileIndex.
        boolean pinnacleHack = this.vidCodec == Codec.H264 &&
                             this.frameWidth == 1280 &&
                             this.frameHeight == 720 &&
                             this.videoCodecData == null;

        VideoStreamMetadata videoMeta = new VideoStreamMetadata(this.vidCodec,
            new Dimension(this.frameWidth, this.frameHeight),
            null,
            this.fps,
            this.videoCodecData);
        AudioStreamMetadata audioMeta = new AudioStreamMetadata(this.audioCodec,
            this.sampleRate, this.sampleBits, this.channels, null, null);

        PrecomputedVideoFileIndex.Video precomputedVideoIndex = new PrecomputedVideoFileIndex.Video(videoMeta);
        // The reordering is applied to video only, never to audio.
        makePrecomputedVideoFileIndex(precomputedVideoIndex,
            this.videoIndex, pinnacleHack);

        PrecomputedVideoFileIndex.Audio precomputedAudioIndex = new PrecomputedVideoFileIndex.Audio(audioMeta);
        makePrecomputedVideoFileIndex(precomputedAudioIndex,
            this.audioIndex, false);

        LOG.trace("Loaded indexes successfully");
        // A single audio index is passed in a list; null error arguments signal success.
        loadedIndex(new VideoFileIndexes(precomputedVideoIndex, List.of(precomputedAudioIndex),
                    null),
            null, null);
    }

    /**
     * Converts an Index into parallel arrays, one slot per entry: timestamps in seconds, packed
     * file offset and size, flag bytes, and decode-to-display offsets when pinnacleHack is set.
     */
    private void makePrecomputedVideoFileIndex(PrecomputedVideoFileIndex precomputedIndex, Index index, boolean pinnacleHack) {
        int size = index.frameIndexes.size();
        double[] timestamps = new double[size];
        // for each video frame, the byte offset within the file and the byte size combined
        long[] qboxPositionsAndContainerSizes = new long[size];

        byte[] decodeToDisplayOffsets = null;
        byte[] flags = new byte[size];
        // flag bits set on every keyframe entry
        byte keyframeFlag = 11;
        // Counts the non-keyframes seen since the last keyframe.
        int frameIndexWithinGop = 0;
        if (pinnacleHack) {
            decodeToDisplayOffsets = new byte[size];
        }

        try {
            for (int i = 0; i < size; i++) {
                Index.Entry e = index.frameIndexes.get(i);
                // Timestamps are stored in microseconds; for example, 1200000 becomes 1.2 seconds.
                timestamps[i] = (e.timestamp * 1.0 / 1000000);
                qboxPositionsAndContainerSizes[i] = PrecomputedVideoFileIndex.encodePositionAndSize(e.absoluteFileOffset, e.sizeOfFrame);
                flags[i] = (e.isKeyframe ? keyframeFlag : 0);

                if (pinnacleHack) {
                    if (e.isKeyframe) {
                        // start a new GOP
                        frameIndexWithinGop = 0;
                    } else {
                        // We assume 1 B frame after each already encoded frame
                        // We give the first b-frame a +1 decode to display offset and the next one a -1
                        frameIndexWithinGop++;
                        // Every second non-keyframe after a keyframe swaps display order with the
                        // one before it. For K, P1, P2, P3, P4: P1 gets +1 and P2 gets -1 (and bit
                        // 0x10 in its flags), then P3 gets +1 and P4 gets -1.
                        if (frameIndexWithinGop % 2 == 0) {
                            decodeToDisplayOffsets[i - 1] = 1;
                            decodeToDisplayOffsets[i] = -1;
                            flags[i] |= 0x10;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On an IOException the error goes to loadedIndex and populate is skipped for this
            // index.
            this.loadedIndex(null, e.getMessage(), null);
            return;
        }

        precomputedIndex.populate(null,
                size,
                timestamps,
                qboxPositionsAndContainerSizes,
                flags,
                decodeToDisplayOffsets);
    }

    // TODO can we remove this nested index concept entirely?
    private static class Index {
        List<Entry> frameIndexes = new ArrayList<Entry>();

        public void addIndex(boolean isKeyframe, long absoluteFileOffset, int sizeOfFrame, long timestamp) {
            // Each new timestamp is compared only with the last entry added.
            if (!frameIndexes.isEmpty()) {
                long lastTimestamp = frameIndexes.get(frameIndexes.size() - 1).timestamp;
                if (timestamp < lastTimestamp) {
                    // Out-of-order timestamps are only warned about, not treated as an error.
                    LOG.warn("Adding timestamp %d that's lower than our latest timestamp %d",
                            timestamp, lastTimestamp);
                }
            }
            Index.Entry e = new Index.Entry(isKeyframe, absoluteFileOffset, sizeOfFrame, timestamp);
            frameIndexes.add(e);
        }

        public String toString() {
            return "Indexes [frameIndexes=" + StringUtils.join(frameIndexes, ",") + "]";
        }

        static private class Entry {
            long absoluteFileOffset;
            int sizeOfFrame;
            boolean isKeyframe;
            long timestamp;

            public Entry(boolean isKeyframe, long absoluteFileOffset, int sizeOfFrame, long timestamp) {
                super();
                this.absoluteFileOffset = absoluteFileOffset;
                this.sizeOfFrame = sizeOfFrame;
                this.isKeyframe = isKeyframe;
                this.timestamp = timestamp;
            }

            public String toString() {
                return String.format("Entry [absoluteFileOffset=0x%x, sizeOfFrame=0x%x, isKeyframe=%s, timestamp=%d]",
                        absoluteFileOffset, sizeOfFrame, isKeyframe, timestamp);
            }
        }
    }

    /**
     * Loads every ix chunk listed by one stream's indx. dataRead runs once per chunk, appending
     * entries to this loader's Index, and once all chunks are counted the parent IndxLoader is
     * told.
     */
    private class IxLoader implements MultiReadReceiver {
        private long[] offsets;
        private int[] readSizes;
        private AviParser.Indx indxChunk;
        private Index index = new Index();
        private IndxLoader parentLoader;
        private int parsedIxs = 0;
        /**
         * Null for video, where time per entry comes from the header's microseconds per frame;
         * IndxLoader sets it for audio streams.
         */
        private Double usPerUnit = null;
        /**
         * Recomputed for each chunk before its entries are extracted.
         */
        private double usPerEntry;

        public void loadIxes(AviParser.Indx indx, IndxLoader parent) {
            int size = indx.entries.size();
            this.offsets = new long[size];
            this.readSizes = new int[size];

            for (int i = 0; i < size; i++) {
                AviParser.Indx.Entry e = indx.entries.get(i);
                this.offsets[i] = e.qwOffset;
                this.readSizes[i] = e.dwSize;
            }

            this.indxChunk = indx;
            this.parentLoader = parent;

            LOG.trace("Fetching %d chunks for indx " + indx.dwChunkId, size);
            // All chunks of this indx are requested in one call, with this loader receiving each
            // one.
            stream.multiRead(this.offsets, this.readSizes, size, 0, this, true, null);
        }

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
            // Any non-empty error aborts the whole load through loadedIndex.
            if (error != null && !error.equals("")) {
                loadedIndex(null, error, null);
                return;
            }

            try {
                LOG.trace("Processing chunk %d for indx " + this.indxChunk.dwChunkId, readIndex);

                // The base time is the sum of the durations of all earlier entries times
                // microseconds per frame (per stream unit for audio). For example, entries of 10 and 20 frames at 40000 us
                // give 1200000 us for the third entry.
                int elapsedFrames = 0;
                for (int i = 0; i < readIndex; i++) {
                    AviParser.Indx.Entry previousEntry = this.indxChunk.entries.get(i);
                    elapsedFrames += previousEntry.dwDuration;
                }
                // For video the count is widened to long before multiplying, so large frame counts
                // do not overflow int; audio multiplies by the double usPerUnit.
                long baseTimestampUs = usPerUnit == null
                        ? (long) elapsedFrames * hdrl.avih.dwMicroSecPerFrame
                        : (long) (elapsedFrames * usPerUnit);

                AviParser.Ix ix = parser.parseIx(data, this.indxChunk);
                // For audio, the chunk's duration in stream units times usPerUnit is spread evenly
                // over its entries; for example, 48000 units at 20.0 us over 100 entries gives
                // 9600 us each. For video, each entry is one frame.
                this.usPerEntry = usPerUnit == null || ix.entries.isEmpty()
                        ? hdrl.avih.dwMicroSecPerFrame
                        : usPerUnit * this.indxChunk.entries.get(readIndex).dwDuration / ix.entries.size();

                // Copy information from ix into indices
                this.extractIndexEntries(ix, baseTimestampUs);

                // Chunks are counted whatever order they arrive in, and the parent is told exactly
                // when the count reaches the number of indx entries.
                this.parsedIxs++;
                if (this.parsedIxs == this.indxChunk.entries.size()) {
                    this.parentLoader.indexLoaded(indxChunk);
                }
            } catch (Throwable t) {
                LOG.error(t, "Error while processing ix for indx %s", this.indxChunk.dwChunkId);
                loadedIndex(null, t.getMessage(), null);
                return;
            }
        }

        /**
         * Entry i gets baseTimestamp + usPerEntry * i, truncated to whole microseconds; for
         * example, base 1200000 with 40000 us per entry puts i = 2 at 1280000.
         */
        private void extractIndexEntries(AviParser.Ix ix, long baseTimestamp) {
            // NOTE: this presumes getting invoked for all Ixes in order of the indx
            // This will be *very* damned wrong otherwise

            // Each entry in the Ix *may* represent multiple frames.
            // For the timestamps that the user API exposes so that
            // they can switch media data greater than current decode time
            // we will make it behave like it would if the streams were
            // interleaved, so we linearly interpolate timestamps across the block
            double usPerFrame = this.usPerEntry;

            for (int i = 0; i < ix.entries.size(); i++) {
                AviParser.Ix.Entry ixEntry = ix.entries.get(i);

                // Have to linearly interpolate the timestamp across multiple frames
                long timestamp = baseTimestamp + (long) (usPerFrame * i);

                // Entry offsets are relative to the chunk's qwBaseOffset, so adding it gives the
                // absolute file position.
                index.addIndex(ixEntry.isKeyframe(), ixEntry.dwOffset + ix.qwBaseOffset, ixEntry.getSize(), timestamp);
            }
        }
    }

    // Reads the AVI header and super index, then starts an IxLoader for each stream
    private class IndxLoader implements MultiReadReceiver {
        /**
         * The header and every stream's indx must fit in this first read, since no other header
         * read is made.
         */
        private static final int INITIAL_READ_SIZE = 32768;
        private List<AviParser.Indx> indxs;

        public void loadSuperIndex() {
            long readOffset = 0;
            stream.multiRead(new long[] { readOffset },
                    new int[] { INITIAL_READ_SIZE }, 1, 0, this, true, null);
        }

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
            if (error != null && !error.equals("")) {
                loadedIndex(null, error, null);
                return;
            }
            try {
                LOG.trace("Parsing AVI header");
                // Stored on the outer object because IxLoaders read the header's frame duration
                // later.
                hdrl = parser.parseHeader(data);
                indxs = new ArrayList<AviParser.Indx>();

                // Every stream's indx is added to the pending list, whatever its type, so each one
                // must finish before allIndexesLoaded runs; for stream types other than audio and
                // video the loaded Index is discarded.
                for (AviParser.Strl strl : hdrl.strls) {
                    AviParser.Indx indx = strl.indx;
                    indxs.add(indx);
                    IxLoader loader = new IxLoader();
                    switch(strl.strh.getTrackType()) {
                    case AUDIO:
                        extractAudioMetadata(strl);
                        // Microseconds per stream unit is 1e6 * dwScale / dwRate; for example,
                        // scale 1 and rate 48000 give about 20.83 us.
                        loader.usPerUnit = 1000000.0 * strl.strh.dwScale / strl.strh.dwRate;
                        audioIndex = loader.index;
                        break;
                    case VIDEO:
                        extractVideoMetadata(strl);
                        videoIndex = loader.index;
                        break;
                    default:
                        break;
                    }
                    LOG.trace("loading ixes for indx " + indx.dwChunkId);
                    loader.loadIxes(indx, this);
                }
            } catch (Throwable t) {
                LOG.error(t, "Error parsing avi header");
                loadedIndex(null, t.getMessage(), null);
            }
        }

        public void indexLoaded(AviParser.Indx i) {
            LOG.trace("Loaded all ixes for indx " + i.dwChunkId);
            // allIndexesLoaded fires when the last pending indx is removed.
            this.indxs.remove(i);
            if (this.indxs.isEmpty()) {
                LOG.trace("All ixes loaded");
                allIndexesLoaded();
            }
        }
    }


}
