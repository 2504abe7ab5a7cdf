/*
 * Builds the same incremental MP4, but every mdat byte is wrapped in a QBox: a 24-byte header, the
 * payload, and a 4-byte CRC32 over header and payload. Registering video or audio metadata writes
 * a metadata qbox at once. Each add*IndexEntry call indexes the sample and then writes the qbox
 * header, after which the caller must supply exactly length payload bytes through addMdatData.
 * qboxBytesRemaining counts the bytes owed and the CRC is appended when it reaches zero; writing
 * outside an open qbox, or opening one before the last is complete, throws Error.
 */
package com.albenex.pss.util.mp4;

import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/*

 This builder writes to a sequence of QBoxes instead of a mdat/moov.

 */

public class Mp4IncrementalBuilderWithQboxes extends Mp4IncrementalBuilder {

    private static final int AUDIO_SID = 1;
    private static final int VIDEO_SID = 2;
    /**
     * Subtitle stream ids are 3 plus the purpose ordinal, a value that also indexes streamTypes.
     */
    private static final int SUBTITLE_BASE_SID = VIDEO_SID + 1;
    // note - indices into subtitle stream IDs and purpose must match
    private static final byte[] SUBTITLE_TCODE_GPS = { 'n', 'm' };
    private static final byte[] SUBTITLE_TCODE_BURNIN = { 'B', 'I' };
    private static final byte[] SUBTITLE_TCODE_JSON = { 'J', 'S' };
    private static final byte[] SUBTITLE_TCODE_OTHER = { 'x', 'x' };

    private static final int TCODE_LEN = 2;

    // qbox header, type code and crc per sample, plus the moov entry
    public static final int TOTAL_PER_SAMPLE_OVERHEAD = 24 + TCODE_LEN + 4 + MOOV_PER_SAMPLE_OVERHEAD;

    private QBoxHeader hdr = new QBoxHeader();
    /**
     * Bytes still owed to the open qbox, header included; 0 means no qbox is open.
     */
    private int qboxBytesRemaining;
    private CRC32 qboxCrc = new CRC32();
    /**
     * Sample stream type per stream id, filled as metadata is registered and written into each
     * qbox header.
     */
    private int[] streamTypes = new int[8];

    public Mp4IncrementalBuilderWithQboxes(final FileType ft, final MdatAllocator mdatAllocator, final int sampleTimebase) {
        // Video reordering is off, so a newly added cts drops any video entries with a later cts.
        super(ft, mdatAllocator, sampleTimebase, false);
    }

    @Override
    public void setVideoMeta(final VideoStreamMetadata videoMeta, final int videoFrameDuration) {
        super.setVideoMeta(videoMeta, videoFrameDuration);
        streamTypes[VIDEO_SID] = QBoxUtil.getSampleTypeFromCodec(videoMeta.codec);

        final ByteBuffer metaInfo = buildVideoMetaInfo(videoMeta, videoFrameDuration);
        final int flags = 65;
        // The metadata qbox has cts 0 and holds the whole buffer, so the addMdatData below
        // completes it and appends its CRC.
        startQbox(metaInfo.remaining(), VIDEO_SID, flags, 0);
        addMdatData(metaInfo);
    }

    @Override
    public int registerAudioMetaAsTrack(final AudioStreamMetadata audioMeta) {
        final int audioTrackIndex = super.registerAudioMetaAsTrack(audioMeta);
        // All audio tracks share stream id 1, so the last registered codec sets its type.
        streamTypes[AUDIO_SID] = QBoxUtil.getSampleTypeFromCodec(audioMeta.codec);

        final ByteBuffer metaInfo = buildAudioMetaInfo(audioMeta);
        final int flags = 65;
        startQbox(metaInfo.remaining(), AUDIO_SID, flags, 0);
        addMdatData(metaInfo);

        return audioTrackIndex;
    }

    @Override
    public void setSubtitleMeta(final SubtitleStreamMetadata subtitleMeta) {
        super.setSubtitleMeta(subtitleMeta);
        streamTypes[SUBTITLE_BASE_SID + subtitleMeta.purpose.ordinal()] = QBoxUtil.getSampleTypeForSubtitlePurpose(subtitleMeta.purpose);
    }

    @Override
    public void addMdatData(final ByteBuffer mdatData) {
        // A buffer larger than what the open qbox still needs is rejected, so every byte written
        // lies inside a qbox.
        if (qboxBytesRemaining < mdatData.remaining()) {
            throw new Error("Non QBox bytes written to MP4");
        }
        // CRC32.update consumes the buffer up to its limit; restoring the position lets the same
        // bytes be written below.
        final int pos = mdatData.position();
        qboxCrc.update(mdatData);
        mdatData.position(pos);
        qboxBytesRemaining -= mdatData.remaining();
        super.addMdatData(mdatData);
        // The CRC also covers the header, because startQbox reset it before writing the header
        // through this method; it is emitted as 4 big-endian bytes of the low 32 bits.
        if (qboxBytesRemaining == 0) {
            final long calculatedCrc = qboxCrc.getValue();
            final ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt((int) calculatedCrc);
            bb.flip();
            super.addMdatData(bb);
        }
    }

    @Override
    public boolean addMdatDataExternal(final int bytes) {
        throw new Error("Cannot use addMdatDataExternal() when adding QBoxes");
    }

    @Override
    public void addVideoIndexEntry(final long sampleCts, final int dataSize, final int offset, final int length, final boolean syncPoint) {
        int flags = 2;
        if (syncPoint) {
            flags |= 4;
        }

        // The index sees a block of 24 + dataSize + 4 bytes with the sample 24 bytes in: dataSize
        // 1000 and offset 0 give a 1028-byte block with the sample at byte 24. Indexing comes
        // before startQbox so the mdat position is read before the header is written.
        super.addVideoIndexEntry(sampleCts, 24 + dataSize + 4, 24 + offset, length, syncPoint);
        startQbox(length, VIDEO_SID, flags, sampleCts);
    }

    @Override
    public void addAudioIndexEntry(final long sampleCts, final int dataSize, final int offset, final int length) {
        int flags = 6;

        super.addAudioIndexEntry(sampleCts, 24 + dataSize + 4, 24 + offset, length);
        startQbox(length, AUDIO_SID, flags, sampleCts);
    }

    @Override
    public void addSubtitleIndexEntry(final SubtitleStreamPurpose purpose, final long sampleCts, final int dataSize, final int offset, final int length) {
        // The qbox holds exactly length bytes, so dataSize has no room for padding.
        if (dataSize != length) {
            throw new Error("Cannot accomodate padding when adding QBoxes");
        }
        final ByteBuffer prefix;

        switch (purpose) {
            case FULL_GPS:
                prefix = ByteBuffer.wrap(SUBTITLE_TCODE_GPS);
            break;
            case SIMPLE_BURN_IN:
                prefix = ByteBuffer.wrap(SUBTITLE_TCODE_BURNIN);
            break;
            case JSON_BURN_IN:
                prefix = ByteBuffer.wrap(SUBTITLE_TCODE_JSON);
            break;
            default:
                prefix = ByteBuffer.wrap(SUBTITLE_TCODE_OTHER);
            break;
        }

        int flags = 6;

        // The block is header, 2-byte type code, payload and CRC: dataSize 200 gives 230 bytes,
        // with the sample at 24 + offset + 2. The type code is written straight after the header,
        // so it counts toward the qbox length and the CRC.
        super.addSubtitleIndexEntry(purpose, sampleCts, 24 + TCODE_LEN + dataSize + 4, 24 + offset + TCODE_LEN, length);
        startQbox(length + TCODE_LEN, SUBTITLE_BASE_SID + purpose.ordinal(), flags, sampleCts);
        addMdatData(prefix);
    }

    private void startQbox(final int length, final int streamId, final int sampleFlags, final long sampleCts) {
        if (qboxBytesRemaining != 0) {
            throw new Error("Started new QBox before previous qbox complete");
        }
        // reset crc and write header
        qboxCrc.reset();
        // Includes the 24 header bytes, which the addMdatData at the end consumes, leaving exactly
        // length bytes for the payload.
        qboxBytesRemaining = 24 + length;
        hdr.setVersion(1);
        hdr.setBoxSize(length + 24);
        hdr.setBoxFlags(0x1000001); // flags and reserved
        hdr.setSampleStreamType(streamTypes[streamId]);
        hdr.setSampleStreamId(streamId);
        hdr.setSampleFlags(sampleFlags);
        // Rescales cts from sampleTimebase to a 90000-tick clock: cts 1500 at timebase 1000 gives
        // 135000.
        hdr.setSampleCts(sampleCts * 90000L / sampleTimebase);

        final ByteBuffer bb = ByteBuffer.allocate(24);
        try {
            hdr.write(CommsByteBuffer.wrap(bb));
        } catch (final IOException e) {
            throw new Error(e);
        }

        bb.flip();
        addMdatData(bb);
    }

    /**
     * Big-endian (the ByteBuffer default) frame width, frame height, the constant 12 and the frame
     * duration, then codec data: converted to qbox NAL form for codec values 2 and 19, copied raw
     * for 11, left out otherwise.
     */
    private ByteBuffer buildVideoMetaInfo(final VideoStreamMetadata videoMeta, final int videoFrameDuration) {
        final ByteBuffer bb = ByteBuffer.allocate(256);

        bb.putInt(videoMeta.getSafeFrameSize().width);
        bb.putInt(videoMeta.getSafeFrameSize().height);
        bb.putInt(12);

        bb.putInt(videoFrameDuration);

        if (videoMeta.codecData != null) {
            switch (videoMeta.codec.dbValue()) {
                case 2 -> bb.put(H264ExtraData.fromCodecExtraData(videoMeta.codecData).toQboxMetaInfoNal());
                case 11 -> bb.put(videoMeta.codecData);
                case 19 -> bb.put(H265ExtraData.fromCodecExtraData(videoMeta.codecData).toQboxMetaInfoNal());
                default -> {
                }
            }
        }

        bb.flip();

        return bb;
    }

    /**
     * Big-endian sample rate, sample bits, channels and a zero word; codec value 1 adds its codec
     * data with a 4-byte length prefix when present.
     */
    private ByteBuffer buildAudioMetaInfo(final AudioStreamMetadata audioMeta) {
        final ByteBuffer bb = ByteBuffer.allocate(40);

        bb.putInt(audioMeta.sampleRate);
        bb.putInt(audioMeta.sampleBits);
        bb.putInt(audioMeta.channels);
        bb.putInt(0); // reserved

        switch (audioMeta.codec.dbValue()) {
            case 1 -> {
                if (audioMeta.codecData != null) {
                    bb.putInt(audioMeta.codecData.length);
                    bb.put(audioMeta.codecData);
                }
            }
            default -> {
            }
        }

        bb.flip();

        return bb;
    }
}
