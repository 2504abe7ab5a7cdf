/*
 * Converts a stream of recorded chunks into an MP4 file through an Mp4IncrementalBuilder. Each
 * chunk passed to offer is classified by its qbox header: header, footer, metadata and sample
 * chunks feed user boxes, stream metadata and sample index entries to the builder. Every chunk's
 * raw bytes, except those that fail to parse, are then appended to the mdat. The map of audio
 * streams is filled from two sources: header tracks give each stream its purpose and audio
 * metadata gives it a track index. endOfChunks must follow the last offer to set the final flags
 * and close the mdat, while poll and pollFixup drain the builder's output.
 */
package com.albenex.pss.manager.model.download;

import com.coremedia.iso.boxes.UserBox;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamPurpose;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxNal;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.qbox.Track;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.EstimatedSizeMdatAllocator;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.MdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.albenex.pss.util.mp4.PssTimeZoneBox;
import com.albenex.pss.util.mp4.PssTimecodeTrackBox;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;

public class Mp4RecoveryProcessor extends ByteProcessingPipe.AbstractPipeProcessor {
    private static Log LOG = Log.makeLog();

    private PssQBoxProcessor qboxProcessor;
    private Mp4IncrementalBuilder mp4builder;
    /**
     * Shared log limiter: a corrupt qbox is logged only while this is still zero, and invalid NAL
     * sizes increment it and are logged while it is below four, so an earlier NAL complaint also
     * silences the corrupt-qbox message.
     */
    private int badFrames;
    /**
     * Bit 1 is set once H.264 video metadata is seen, and the value is handed to the builder only
     * in endOfChunks.
     */
    private int compatibilityFlags;
    private AudioStreamChannelMode audioChannelMode = AudioStreamChannelMode.NORMAL;
    /**
     * Keyed by sample stream id. An entry can have a purpose without a track index, or the
     * reverse, depending on which of header or metadata named the stream.
     */
    private final Map<Integer, AudioStream> audioStreamsByStreamId = new HashMap<>();

    private static class AudioStream {
        String deviceInputPurpose;
        Integer mp4TrackIndex;
    }

    /**
     * Starts at 10 for the FULL_GPS subtitle metadata set in the constructor, and parseVideoMeta
     * raises it to 14 for tall frames.
     */
    private int subtitleFontSize = 10;

    public Mp4RecoveryProcessor(Mp4Builder.FileType fileType, int pssFileSize, Date startTime, PssQBoxProcessor qboxProcessor, boolean allowFixup) {
        this.qboxProcessor = qboxProcessor;
        final MdatAllocator mdatAllocator;
        // With fixup allowed a FixupMdatAllocator is used, otherwise the allocator is sized from
        // pssFileSize. Fixup buffers are then retrieved through pollFixup.
        if (allowFixup) {
            mdatAllocator = new FixupMdatAllocator();
        } else {
            mdatAllocator = new EstimatedSizeMdatAllocator(pssFileSize);
        }
        this.mp4builder = new Mp4IncrementalBuilder(fileType, mdatAllocator, 90000, false);
        // An explicit start time takes precedence, because processHeaderChunk only uses the
        // header's time when none is set yet.
        if (startTime != null) {
            mp4builder.setStartTime(startTime);
        }
        // Defaults for all three subtitle purposes. FULL_GPS may be replaced later with a larger
        // font once video metadata arrives.
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12));
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.JSON_BURN_IN, 12));
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, subtitleFontSize));
    }

    public long getEstimatedDuration() {
        return mp4builder.getEstimatedDuration();
    }

    Mp4IncrementalBuilder getMp4Builder() {
        return mp4builder;
    }

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
        processChunk(chunk);
        return true;
    }

    @Override
    public ByteProcessingPipe.DataChunk poll() throws IOException {
        ByteBuffer buff = mp4builder.poll();
        if (buff == null) {
            return null;
        }
        // Fast path: when the buffer's backing array holds exactly its remaining bytes from index
        // 0, the array is passed on without copying. For example, a 100-byte array read from
        // position 10 fails the test and its 90 remaining bytes are copied.
        if (buff.hasArray() && buff.arrayOffset() == 0 && buff.position() == 0 && buff.array().length == buff.remaining()) {
            return new ByteProcessingPipe.DataChunk(buff.array());
        }
        byte[] data = new byte[buff.remaining()];
        buff.get(data);
        return new ByteProcessingPipe.DataChunk(data);
    }

    public ByteBufferAtOffset pollFixup() {
        return mp4builder.pollFixup();
    }

    @Override
    public void endOfChunks() throws IOException {
        // qboxProcessor may be null, in which case no prerecord transition is set. Flags must be
        // applied before mdatComplete closes the mdat.
        if (qboxProcessor != null) {
            mp4builder.setPrerecordTransition(qboxProcessor.getPrerecordTransition());
        }
        mp4builder.setPssCompatibilityFlags(compatibilityFlags);
        mp4builder.mdatComplete();
    }

    private void processChunk(ByteProcessingPipe.DataChunk dataChunk) throws IOException {
        // Chunks that are not qbox chunks skip classification and go straight to the mdat.
        if (dataChunk instanceof PssQBoxProcessor.QBoxDataChunk) {
            final PssQBoxProcessor.QBoxDataChunk chunk = (PssQBoxProcessor.QBoxDataChunk) dataChunk;
            QBoxHeader header = chunk.getQboxHeader();
            try {
                // Branch order decides the handling, so a header matching several predicates is
                // handled only by the first one that matches.
                if (header.isPssHeader()) {
                    processHeaderChunk(chunk, header);
                } else if (header.isPssIndex()) {
                    processIndexChunk(header);
                } else if (header.hasSampleMetaInfo()) {
                    processSampleMetaChunk(chunk);
                } else if (header.isSampleData()) {
                    processSampleDataChunk(header, chunk.getData(), chunk.getSize());
                } else if (header.isPssFooter()) {
                    processFooterChunk(chunk);
                }
            } catch (MalformedQBoxException e) {
                // A malformed chunk is dropped completely, including its bytes, so it never
                // reaches the mdat.
                if (badFrames == 0) {
                    LOG.error(e, "Corrupt qbox in file");
                    ++badFrames;
                }
                // skip corrupt frames entirely
                return;
            }
        }
        // Runs for header, index, footer and sample chunks alike. For sample chunks the index
        // entry was registered before these same bytes are appended.
        mp4builder.addMdatData(ByteBuffer.wrap(dataChunk.getData()));
    }

    private void processHeaderChunk(final PssQBoxProcessor.QBoxDataChunk chunk, QBoxHeader header) throws MalformedQBoxException {
        // The raw header bytes are kept as a user box so they are carried into the MP4.
        final UserBox ub = new UserBox(PssMp4Constants.PSS_HEADER_USER_BOX_TYPE);
        ub.setData(chunk.getData());
        mp4builder.addUserBox(ub);
        // Reuses an already parsed qbox when the chunk has one, otherwise parses it here. A parse
        // failure propagates to processChunk, which drops the chunk.
        QBox qbox = chunk.getQbox();
        if (qbox == null)
            qbox = QBoxReader.readQBoxContainer(chunk.getData());
        QBoxPssHeader pssHeader = qbox.getPssHeader();

        if (!mp4builder.hasStartTime()) {
            // no start time given, so use the one from the header
            mp4builder.setStartTime(pssHeader.getFileStartTimeDate());
        }

        // Extract more info from header box
        final QBoxPssHeaderExtraData ed = pssHeader.decodeExtraData();
        if (ed != null) {
            audioChannelMode = ed.getAudioChannelMode();
            // A time zone box is written only when the configuration carries a non-empty tz
            // string.
            if (ed.configurationOpaque != null && !StringUtil.isEmpty(ed.configurationOpaque.tz)) {
                mp4builder.addUserBox(new PssTimeZoneBox(ed.configurationOpaque.tz));
            }
            if (ed.tracks != null) {
                for (Track audioTrack: ed.tracks) {
                    if (audioTrack.isAudioTrack() && audioTrack.num != null) {
                        // computeIfAbsent keeps any track index already stored for this number and
                        // only attaches the purpose. That purpose is later used by parseAudioMeta
                        // for labelling and by getAssetInfo for keys.
                        audioStreamsByStreamId.computeIfAbsent(audioTrack.num, k -> new AudioStream()).deviceInputPurpose = audioTrack.audioStreamPurpose();
                    }
                }

                // Only the first track of type "burn" is considered, and any further ones are
                // ignored.
                final Track track = Arrays.stream(ed.tracks)
                    .filter(tr -> "burn".equals(tr.type))
                    .findFirst()
                    .orElse(null);
                if (track != null) {
                    final boolean containsLayout = track.flags != null && track.flags.contains("O");
                    // The timecode box needs both format and fieldOffsetsGolombM. A warning is
                    // logged only when the layout flag is set but the offsets are missing, and
                    // other incomplete combinations are skipped silently.
                    if (track.format != null && track.fieldOffsetsGolombM != null) {
                        mp4builder.addUserBox(new PssTimecodeTrackBox(track.format, containsLayout, track.fieldOffsetsGolombM));
                    } else if (containsLayout && track.fieldOffsetsGolombM == null) {
                        LOG.warn("Track 'burn' indicates presence of fields layout but does not specify parameter `fieldOffsetsGolombM` -> omitting creation of PssTimecodeTrackBox");
                    }
                }
            }
        }
    }

    /**
     * Index boxes yield no metadata, but their bytes are still appended to the mdat by
     * processChunk.
     */
    private void processIndexChunk(QBoxHeader header) {
        // do nothing with index box
    }

    private void processSampleMetaChunk(final PssQBoxProcessor.QBoxDataChunk chunk) throws MalformedQBoxException {
        QBox qbox = chunk.getQbox();
        if (qbox == null)
            qbox = QBoxReader.readQBoxContainer(chunk.getData());
        QBoxMetaInfo meta = qbox.getMetaInfo();
        // Metadata that is neither video nor audio is ignored.
        if (meta.isVideo()) {
            parseVideoMeta(qbox, meta);
        } else if (meta.isAudio()) {
            parseAudioMeta(qbox, meta);
        }
    }

    private void processSampleDataChunk(QBoxHeader header, byte[] data, int dataSize) {
        // Samples without a CTS are still copied into the mdat but never indexed.
        if (header.hasSampleCts()) {
            // samples are only indexed if they have a sample time
            if (header.isVideo() && mp4builder.hasVideoMeta()) {
                // The first 24 bytes of the box precede the sample payload, so a box size of 1,024
                // gives a 1,000-byte sample starting at offset 24.
                int sampleSize = (int) header.getBoxSize() - 24;
                if (header.isH264() || header.isH265()) {
                    // trim trailing bytes beyond the length coded NALs
                    sampleSize = computeLengthCodedNalSampleSize(data, sampleSize);
                }
                mp4builder.addVideoIndexEntry(header.getSampleCts(),
                    dataSize,
                    24,
                    sampleSize,
                    header.isSyncPoint());
            }
            if (header.isAudio()) {
                // Audio samples are indexed only once parseAudioMeta has registered a track for
                // their stream id. Samples of unknown streams are dropped from the index.
                final AudioStream stream = audioStreamsByStreamId.get(header.getSampleStreamId());
                if (stream != null && stream.mp4TrackIndex != null) {
                    int sampleSize = (int) header.getBoxSize() - 24;
                    if (header.isAac()) {
                        // trim trailing zero bytes
                        sampleSize = computeAacSampleSize(data, sampleSize);
                    }
                    mp4builder.addAudioIndexEntry(stream.mp4TrackIndex,
                        header.getSampleCts(),
                        dataSize,
                        24,
                        sampleSize);
                }
            }
            if (header.isGps() || header.isBurn()) {
                readSubtitleTlvs(header.getSampleCts(), dataSize, data);
            }
        }
    }

    /**
     * Walks TLVs from offset 24, each made of a 2-byte type, a 2-byte unsigned length and a value,
     * and indexes at most one subtitle per qbox. The entry starts at the length field and spans
     * length plus value: a TLV at offset 24 with length 10 leaves the position at 28 and gives an
     * entry at offset 26 of size 12.
     */
    private void readSubtitleTlvs(long cts, int dataSize, byte[] data) {
        if (data == null || data.length <= 24) {
            return;
        }
        final ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(24);
        while (bb.remaining() >= 4) {
            // getShort sign-extends, but every type code matched in getSubtitlePurpose is below
            // 0x8000, so the sign never affects a match.
            final int tcode = bb.getShort();
            final int len = bb.getShort() & 0xffff;
            // A zero-length TLV is skipped. Its 4 header bytes were already consumed, so the loop
            // still advances.
            if (len == 0) {
                continue;
            }
            // A TLV that would run past the data ends the scan without an entry.
            if (len + bb.position() > data.length) {
                break;
            }
            final SubtitleStreamPurpose purpose = getSubtitlePurpose(tcode, bb);
            if (purpose != null) {
                // add one subtitle line only and return from here.
                mp4builder.addSubtitleIndexEntry(purpose, cts, dataSize, bb.position()-2, len+2);
                return;
            }
            bb.position(bb.position() + len);
        }
    }

    private SubtitleStreamPurpose getSubtitlePurpose(int tcode, ByteBuffer bb) {
        switch (tcode) {
        case 0x4249: return SubtitleStreamPurpose.SIMPLE_BURN_IN;
        case 0x4a53: return SubtitleStreamPurpose.JSON_BURN_IN;
        // Only the 0x4e4d code checks its content: value bytes 1, 3, 4 and 5 must be G, G, G and
        // A, while bytes 0 and 2 are not checked, so a value starting "$GPGGA" qualifies. The
        // length test uses the bytes left in the whole buffer, not the TLV length.
        case 0x4e4d:
                // only accept GGA sentences
                if (bb.remaining() > 6 && bb.get(bb.position() + 1) == 'G' && bb.get(bb.position() + 3) == 'G'
                        && bb.get(bb.position() + 4) == 'G' && bb.get(bb.position() + 5) == 'A') {
                    return SubtitleStreamPurpose.FULL_GPS;
                }
                break;
        // This code is accepted without any content check.
        case 0x6e6d: return SubtitleStreamPurpose.FULL_GPS;
        }
        return null;
    }

    /**
     * Walks 4-byte big-endian NAL lengths from offset 24 and returns the span they cover when it
     * is shorter than sampleSize. For sampleSize 100 and lengths 40 and 50, the offset goes 24,
     * 68, 122; the limit is 124, so the walk stops and 98 is returned.
     */
    private int computeLengthCodedNalSampleSize(byte[] qboxData, int sampleSize) {
        int nalOffset = 24;
        final int limit = 24 + sampleSize;
        final ByteBuffer bb = ByteBuffer.wrap(qboxData);
        bb.order(ByteOrder.BIG_ENDIAN);
        while (nalOffset+4 <= limit) {
            final int nalSize = 4 + bb.getInt(nalOffset);
            // A result below 5 catches zero lengths, negative signed reads and the overflow of 4
            // plus a very large length. On an invalid length the NALs before it are kept, so an
            // invalid first NAL yields 0.
            if (nalSize < 5 || nalSize + nalOffset > limit) {
                if (badFrames++ < 4) { // limit error messages.
                    LOG.info("Invalid nalsize %s at offset %s", nalSize, nalOffset);
                }
                break;
            }
            nalOffset += nalSize;
        }
        int totalNalSize = nalOffset - 24;
        if (totalNalSize < sampleSize) {
            // if nal body length is smaller than actual data length then data contains trailing bytes.
            sampleSize = totalNalSize;
        }
        return sampleSize;
    }

    /**
     * Reads qboxData up to index 23 plus sampleSize, so the array must hold the whole box. An
     * all-zero payload shrinks to 0.
     */
    private int computeAacSampleSize(byte[] qboxData, int sampleSize) {
        // strip trailing zero bytes
        while (sampleSize > 0 && qboxData[24+sampleSize-1] == 0) {
            --sampleSize;
        }
        return sampleSize;
    }

    private void processFooterChunk(final PssQBoxProcessor.QBoxDataChunk chunk) throws MalformedQBoxException {
        QBox qbox = chunk.getQbox();
        if (qbox == null)
            qbox = QBoxReader.readQBoxContainer(chunk.getData());
        // The raw footer bytes are stored as a user box, just as the header's are.
        final UserBox ub = new UserBox(PssMp4Constants.PSS_FOOTER_USER_BOX_TYPE);
        ub.setData(chunk.getData());
        mp4builder.addUserBox(ub);
        QBoxPssFooter footer = qbox.getPssFooter();
        Range<Long> ctsRange = footer.getCtsRange();
        if (ctsRange != null) {
            // Duration is the CTS span: a range from 1,000 to 91,000 gives 90,000.
            mp4builder.setEstimatedDuration(ctsRange.getStop() - ctsRange.getStart());
        }
    }

    /**
     * Derives the codec from the stream type and builds codec configuration bytes from the NALs;
     * other codecs get no configuration bytes. There is no repeat guard here, so each video
     * metadata chunk resets the video metadata. An unknown codec leaves everything unchanged.
     */
    private void parseVideoMeta(QBox qbox, QBoxMetaInfo meta) {
        int sampleStreamType = qbox.getHeader().getSampleStreamType();
        Codec videoCodec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        List<QBoxNal> videoNals = qbox.getNals(); 
        byte[] videoCodecBytes = null;
        if (videoCodec != null) {
            switch (videoCodec.dbValue()) {
            case 2: // H.264
                if (videoNals != null && videoNals.size() > 0) {
                    final H264ExtraData ed = H264ExtraData.fromNals(videoNals.stream()
                        .map(n -> ByteBuffer.wrap(n.getData()))
                        .collect(Collectors.toList()));
                    if (ed != null) {
                        // H264ExtraData may return null for unusable NALs, leaving the
                        // configuration bytes null.
                        videoCodecBytes = ed.toExtraData(); 
                    }
                }
                break;
            case 11:
                if (videoNals != null && videoNals.size() > 0) {
                    // just use the first video nal as codec data.
                    videoCodecBytes = videoNals.get(0).getData();
                }
                break;
            case 19: // H.265
                if (videoNals != null && videoNals.size() > 0) {
                    final H265ExtraData ed = H265ExtraData.fromNals(videoNals.stream()
                            .map(n -> ByteBuffer.wrap(n.getData()))
                            .collect(Collectors.toList()));
                    if (ed != null) {
                        videoCodecBytes = ed.toExtraData(true);
                    }
                }
                break;
            }

            Dimension frameSize = new Dimension((int)meta.getWidth(), (int)meta.getHeight());
            // Heights above 576 switch the FULL_GPS font to 14: 720 lines gets 14, while 576 keeps
            // 10. Once raised, it stays raised.
            if (frameSize.height > 576) {
                // use a bigger font for full gps
                subtitleFontSize = 14;
                final SubtitleStreamMetadata subtitleMeta = new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, subtitleFontSize);
                mp4builder.setSubtitleMeta(subtitleMeta);
            }
            mp4builder.setVideoMeta(new VideoStreamMetadata(videoCodec, frameSize, null, 0.0, videoCodecBytes),
                (int)meta.getFrameticks());
            if (videoCodec == Codec.H264) {
                // set h264 compatibility of format as a header directive
                compatibilityFlags |= 1;
            }
        }
    }

    /**
     * Registers one audio track per sample stream id. A repeated metadata chunk for a stream that
     * already has a track is ignored, so track indexes stay stable.
     */
    private void parseAudioMeta(final QBox qbox, final QBoxMetaInfo meta) {
        int sampleStreamId = qbox.getHeader().getSampleStreamId();
        AudioStream stream = audioStreamsByStreamId.get(sampleStreamId);
        if (stream != null && stream.mp4TrackIndex != null) {
            // ignore repeated meta for same stream
            return;
        }

        int sampleStreamType = qbox.getHeader().getSampleStreamType();
        Codec audioCodec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        if (audioCodec != null) {
            int sampleSize;
            byte[] extraData = null;
            switch (audioCodec.dbValue()) {
            // Sample size comes from the metadata, and the first NAL, if any, supplies the
            // configuration bytes.
            case 1:
                sampleSize = (int) meta.getSampleSize();
                // get config data from the first nal.
                List<QBoxNal> audioNals = qbox.getNals();
                if (audioNals != null && audioNals.size() > 0) {
                    extraData = audioNals.get(0).getData();
                }
                break;
            case 9:
            case 15:
                // These codecs use a fixed sample size of 8 whatever the metadata says.
                sampleSize = 8;
                break;
            default:
                // rely on meta
                sampleSize = (int) meta.getSampleSize();
                break;
            }
            
            final AudioStreamMetadata audioMeta;
            // Without a known device input purpose the stream carries no label. Otherwise it uses
            // the purpose's label when fromDeviceInput recognises the string, and the raw string
            // when it does not.
            if (stream == null || stream.deviceInputPurpose == null) {
                audioMeta = new AudioStreamMetadata(audioCodec,
                    (int)meta.getSampleRate(),
                    sampleSize,
                    (int)meta.getChannels(),
                    audioChannelMode,
                    extraData,
                    null);
            } else {
                // label the stream with the purpose's label if the device input is known
                String deviceInput = stream.deviceInputPurpose;
                final AudioStreamPurpose purpose = AudioStreamPurpose.fromDeviceInput(deviceInput);
                if (purpose != null) {
                    deviceInput = purpose.label();
                }
                audioMeta = new AudioStreamMetadata(audioCodec,
                    (int)meta.getSampleRate(),
                    sampleSize,
                    (int)meta.getChannels(),
                    audioChannelMode,
                    extraData,
                    null,
                    deviceInput);
            }
            int audioTrackIndex = mp4builder.registerAudioMetaAsTrack(audioMeta);
            // Storing the index here is what lets processSampleDataChunk index later samples of
            // this stream.
            audioStreamsByStreamId.computeIfAbsent(sampleStreamId, k -> new AudioStream()).mp4TrackIndex = audioTrackIndex;
        }
    }

    public boolean wasPerfectMdatFit() {
        return mp4builder.wasPerfectMdatFit();
    }

    public int getMdatContentOffset() {
        return mp4builder.getMdatContentOffset();
    }

    /**
     * Asset info as JSON, listing a key for each audio stream.
     */
    public String getAssetInfo() {
        // An empty string is returned for zero or one streams. The count includes header-only
        // streams that never got a track, so two declared tracks with one registered still produce
        // JSON.
        if (audioStreamsByStreamId.size() <= 1) {
            return ""; // for only one audio stream it's okay for now not to send asset info
        }
        final AssetInfo assetInfo = new AssetInfo();
        assetInfo.audioStreams = new ArrayList<>();
        // HashMap iteration order is not tied to stream id, so the list order is unspecified.
        // Streams with no recognised purpose get a null key.
        for (Map.Entry<Integer, AudioStream> entry : audioStreamsByStreamId.entrySet()) { 
           final AssetAudioStream stream = new AssetAudioStream();
           final AudioStreamPurpose purpose = AudioStreamPurpose.fromDeviceInput(entry.getValue().deviceInputPurpose);
           stream.key = purpose != null ? purpose.label() : null;
           assetInfo.audioStreams.add(stream);
        }
        return assetInfo.toJson();
    }
}
