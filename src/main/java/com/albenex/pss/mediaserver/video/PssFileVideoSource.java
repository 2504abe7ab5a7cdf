/*
 * Reads a PSS recording once from start to end and turns its samples into frame indexes. Each
 * chunk from streamRead is added to the bytes left over from earlier chunks, and every complete
 * qbox in them goes to handleBox. handleBox sends each sample of the first video stream and of the
 * first audio stream to its own StreamSamples, which records the time, payload position, size and
 * sync flag. When the read ends, buildIndexes takes codec settings from each stream's meta info
 * box and passes the result, or an error, to loadedIndex. Built indexes can be kept in
 * VideoFileIndexCache under the stream's hash key.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxNal;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A recording in the PSS format: a sequence of qboxes (24-byte header, payload, CRC), holding the
 * PSS header, the meta info of each stream (size or sample rate and codec configuration) and the
 * samples with their 90 kHz CTS. The whole file is read once to index the samples of the first
 * video and the first audio stream.
 */
public class PssFileVideoSource extends BaseIndexedFileVideoSource {

    /**
     * Sample CTS values count ticks of this clock, so dividing by it gives seconds: 180000 ticks
     * is 2.0 s, and a frameticks value of 3000 gives 30 fps.
     */
    private static final double CTS_CLOCK = 90000.0;

    public PssFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        super(stream, externalMetadata);
    }

    @Override
    protected VideoFileIndexes readCachedIndexes() {
        // The cache returns null for a null hash key, so such a file is always parsed.
        return VideoFileIndexCache.getIndexes(stream.getHashKey());
    }

    @Override
    protected void writeCachedIndex(VideoFileIndexes indexes) {
        VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);
    }

    /** The samples of one stream as they are found. */
    private static class StreamSamples {
        /**
         * Stays -1 until the first sample box of this kind is seen; after that it holds that box's
         * stream id, and boxes from other streams of the same kind are skipped.
         */
        int streamId = -1;
        Codec codec;
        /**
         * The first meta info box of the stream, parsed whole; buildIndexes takes the dimensions
         * or sample rate and the codec configuration NALs from it.
         */
        QBox metaBox;
        /**
         * The four lists run in parallel, with one entry per indexed sample in file order.
         */
        final List<Double> times = new ArrayList<>();
        final List<Long> positions = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
        final List<Boolean> syncs = new ArrayList<>();
        /**
         * The last CTS after wrap correction, or -1 before the first sample; ctsBase is added to
         * each raw 32-bit CTS and grows by 2^32 at each wrap.
         */
        long lastCts = -1;
        long ctsBase;

        void add(QBoxHeader header, long boxOffset, long firstCts) throws IOException {
            long cts = header.getSampleCts();
            // A CTS more than 2^31 below the last one means the counter wrapped. For example, with
            // last 4294960000 and raw 500, 500 is below 2147476352, so the base becomes 4294967296
            // and the CTS becomes 4294967796.
            if (lastCts >= 0 && cts + ctsBase < lastCts - (1L << 31)) {
                // the 32-bit CTS wrapped
                ctsBase += 1L << 32;
            }
            cts += ctsBase;
            lastCts = cts;
            // Times are measured from firstCts, which both streams share, so audio and video have
            // the same origin; samples earlier than it are clamped to 0. A CTS 90000 above
            // firstCts gives 1.0 s.
            times.add(Math.max(0, (cts - firstCts) / CTS_CLOCK));
            // The payload starts right after the header, and its size is the box size less the
            // header; the CRC is not counted in the box size.
            positions.add(boxOffset + QBoxHeader.SIZE);
            sizes.add((int) header.getBoxSize() - QBoxHeader.SIZE);
            // Audio samples and samples of an unknown codec all count as sync points; video
            // samples count only when their header says so.
            syncs.add(codec == null || !Codec.ALL_VIDEO_CODECS.contains(codec) || header.isSyncPoint());
        }

        <T extends PrecomputedVideoFileIndex> T populate(T index) throws IOException {
            int n = times.size();
            double[] t = new double[n];
            long[] ps = new long[n];
            byte[] flags = new byte[n];
            for (int i = 0; i < n; i++) {
                t[i] = times.get(i);
                // This throws IOException for a position or size outside the packed range;
                // buildIndexes lets it reach finished, which reports it.
                ps[i] = PrecomputedVideoFileIndex.encodePositionAndSize(positions.get(i), sizes.get(i));
                flags[i] = (byte) (syncs.get(i) ? VideoFileIndex.FLAG_SYNC_POINT : 0);
            }
            // No duration is given, so the index works it out from the timestamps, and no
            // reordering offsets are given.
            index.populate(null, n, t, ps, flags, null);
            return index;
        }
    }

    @Override
    protected void startLoadingIndex(Metrics metrics) {
        final StreamSamples video = new StreamSamples();
        final StreamSamples audio = new StreamSamples();
        // One-element arrays let the anonymous receiver change these values between calls.
        final long[] firstCts = {-1};
        // pending holds the bytes of a box that is not yet complete across receiveData calls;
        // pendingOffset is the file offset of its first byte.
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final long[] pendingOffset = {0};
        final String[] parseError = {null};
        stream.streamRead(0, null, new StreamReadReceiver() {
            @Override
            public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                pending.write(bytes, 0, bytes.length);
                byte[] buf = pending.toByteArray();
                int pos = 0;
                try {
                    // Boxes are parsed while a full header remains. The loop stops when the box
                    // plus its CRC is not yet all in buf, and those bytes wait for the next chunk.
                    while (buf.length - pos >= QBoxHeader.SIZE) {
                        QBoxHeader header = QBoxHeader.read(ByteBuffer.wrap(buf, pos, QBoxHeader.SIZE));
                        int next = (int) header.getBoxSize() + QBox.CRC_SIZE;
                        if (buf.length - pos < next) {
                            break;
                        }
                        // The box's file offset is the offset of the pending bytes plus its place
                        // in buf.
                        handleBox(header, buf, pos, pendingOffset[0] + pos);
                        pos += next;
                    }
                } catch (MalformedQBoxException e) {
                    // Parsing stops at the first bad box; the message is kept for the callback
                    // below and for finished.
                    parseError[0] = "Malformed PSS file at " + (pendingOffset[0] + pos) + ": " + e.getMessage();
                } catch (IOException e) {
                    parseError[0] = e.getMessage();
                }
                // Only the unparsed tail is kept. With buf at 5000 bytes and pos at 4096, 904
                // bytes stay and pendingOffset grows by 4096.
                pending.reset();
                pending.write(buf, pos, buf.length - pos);
                pendingOffset[0] += pos;
                // Reports whether a parse error has been recorded so far.
                callback.receiveDataComplete(parseError[0] != null);
            }

            private void handleBox(QBoxHeader header, byte[] buf, int pos, long fileOffset) throws IOException, MalformedQBoxException {
                if (!header.isSampleData()) {
                    return;
                }
                // Boxes that are neither video nor audio are ignored.
                StreamSamples samples = header.isVideo() ? video : header.isAudio() ? audio : null;
                if (samples == null) {
                    return;
                }
                if (samples.streamId < 0) {
                    samples.streamId = header.getSampleStreamId();
                    samples.codec = QBoxUtil.getCodecFromSampleType(header.getSampleStreamType());
                } else if (samples.streamId != header.getSampleStreamId()) {
                    // only the first stream of each kind is played
                    return;
                }
                // A meta info box is copied with its CRC and parsed; only the first one is kept,
                // and no meta info box is ever indexed as a sample.
                if (header.hasSampleMetaInfo()) {
                    if (samples.metaBox == null) {
                        byte[] box = new byte[(int) header.getBoxSize() + QBox.CRC_SIZE];
                        System.arraycopy(buf, pos, box, 0, box.length);
                        samples.metaBox = QBoxReader.readQBoxContainer(box);
                    }
                    return;
                }
                // Configuration-info samples and samples without a CTS are not indexed.
                if ((header.getSampleFlags() & QBoxHeader.SAMPLE_FLAG_CONFIGURATION_INFO) != 0 || !header.hasSampleCts()) {
                    return;
                }
                // The raw CTS of the first indexed sample of either stream becomes the shared time
                // origin.
                if (firstCts[0] < 0) {
                    firstCts[0] = header.getSampleCts();
                }
                samples.add(header, fileOffset, firstCts[0]);
            }

            @Override
            public void finished(boolean eof, boolean stopped, String error) {
                // An error from the stream read takes precedence over a parse error.
                String err = error != null ? error : parseError[0];
                if (err != null) {
                    loadedIndex(null, err, metrics);
                    return;
                }
                try {
                    // Failures in buildIndexes, such as a frame out of the packed range or no
                    // playable stream, are reported as an error and not thrown.
                    loadedIndex(buildIndexes(video, audio), null, metrics);
                } catch (IOException | RuntimeException e) {
                    loadedIndex(null, "Cannot index PSS file: " + e.getMessage(), metrics);
                }
            }
        }, metrics);
    }

    /**
     * Wraps each NAL's bytes; the list is empty when the meta box has none.
     */
    private static List<ByteBuffer> nals(QBox metaBox) {
        List<ByteBuffer> result = new ArrayList<>();
        if (metaBox.getNals() != null) {
            for (QBoxNal nal : metaBox.getNals()) {
                result.add(ByteBuffer.wrap(nal.getData()));
            }
        }
        return result;
    }

    private VideoFileIndexes buildIndexes(StreamSamples video, StreamSamples audio) throws IOException {
        PrecomputedVideoFileIndex.Video vindex = null;
        // A video index needs a known codec, a meta box and at least one sample; without them
        // there is no video index.
        if (video.codec != null && video.metaBox != null && !video.times.isEmpty()) {
            QBoxMetaInfo info = video.metaBox.getMetaInfo();
            byte[] codecData;
            if (video.codec == Codec.H264) {
                // For H.264 and H.265 the codec data is built from the parameter-set NALs; any
                // other codec takes the first NAL's raw bytes, or null.
                codecData = H264ExtraData.fromNals(nals(video.metaBox)).toExtraData();
            } else if (video.codec == Codec.H265) {
                codecData = H265ExtraData.fromNals(nals(video.metaBox)).toExtraData(true);
            } else {
                List<ByteBuffer> raw = nals(video.metaBox);
                codecData = raw.isEmpty() ? null : raw.get(0).array();
            }
            // 90000 divided by frameticks, for example 3000 gives 30 fps; 0 when frameticks is not
            // positive.
            double fps = info.getFrameticks() > 0 ? CTS_CLOCK / info.getFrameticks() : 0;
            VideoStreamMetadata meta = new VideoStreamMetadata(video.codec,
                    new Dimension((int) info.getWidth(), (int) info.getHeight()), null, fps, codecData);
            vindex = video.populate(new PrecomputedVideoFileIndex.Video(meta));
        }
        List<VideoFileAudioIndex> aindexes = Collections.emptyList();
        if (audio.codec != null && audio.metaBox != null && !audio.times.isEmpty()) {
            QBoxMetaInfo info = audio.metaBox.getMetaInfo();
            List<ByteBuffer> raw = nals(audio.metaBox);
            AudioStreamMetadata meta = new AudioStreamMetadata(audio.codec, (int) info.getSampleRate(), (int) info.getSampleSize(),
                    (int) info.getChannels(), raw.isEmpty() ? null : raw.get(0).array(), null);
            aindexes = List.of(audio.populate(new PrecomputedVideoFileIndex.Audio(meta)));
        }
        // If neither stream could be indexed, the file fails with this error.
        if (vindex == null && aindexes.isEmpty()) {
            throw new IOException("no playable stream");
        }
        return new VideoFileIndexes(vindex, aindexes, null);
    }
}
