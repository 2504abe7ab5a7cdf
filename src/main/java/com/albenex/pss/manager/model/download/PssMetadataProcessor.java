/*
 * Gathers the media metadata of a PSS recording from the qbox chunks that PssQBoxProcessor
 * produces, while offer hands every chunk on through the base class. The PSS header chunk supplies
 * the start time, the footer chunk a CTS range, meta-info boxes the codecs and frame geometry, and
 * video or audio sample boxes their CTS. The getters are meant to be read once the chunks have
 * passed. The PSS header, the prerecord transition and the corruption flag are read live from the
 * shared qbox processor instead.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.Range;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The media analysis of a PSS recording as its qboxes pass (split by the {@link PssQBoxProcessor}
 * before this stage, unchanged): the start time from the PSS header, the codecs, frame size and
 * frame duration from the streams' meta info, the duration from the samples' CTS (90 kHz), or from
 * the footer's CTS range when no sample carries one, and the prerecord transition from the footer.
 */
public class PssMetadataProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements MediaFileMetadataProcessor {

    private final PssQBoxProcessor qboxProcessor;
    private Date startTime;
    private int videoCodec;
    private int audioCodec;
    private int frameWidth;
    private int frameHeight;
    private int ticksPerFrame;
    private Range<Long> footerCts;
    /** First and last sample CTS, the 32-bit CTS unwrapped. */
    private long firstCts = -1;
    /**
     * -1 until the first sample CTS arrives; addCts and getCtsRange test for that.
     */
    private long lastCts = -1;
    /**
     * Added to every raw CTS, growing by 2^32 at each detected wrap, so the stored values keep
     * increasing past the 32-bit limit.
     */
    private long ctsBase;

    public PssMetadataProcessor(PssQBoxProcessor qboxProcessor) {
        this.qboxProcessor = qboxProcessor;
    }

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
        if (chunk instanceof PssQBoxProcessor.QBoxDataChunk qc) {
            QBoxHeader header = qc.getQboxHeader();
            QBox qbox = qc.getQbox();
            if (chunk instanceof PssQBoxProcessor.PssHeaderDataChunk hc) {
                QBoxPssHeader pss = hc.getPssHeader();
                // Only the first header with a positive time is kept; later header boxes cannot
                // change it.
                if (startTime == null && pss.getFileStartTimeMillis() > 0) {
                    startTime = pss.getFileStartTimeDate();
                }
            } else if (chunk instanceof PssQBoxProcessor.PssFooterDataChunk fc) {
                QBoxPssFooter footer = fc.getPssHeader();
                // A later footer replaces an earlier one's range.
                footerCts = footer.getCtsRange();
            } else if (header.hasSampleMetaInfo() && qbox != null) {
                readMeta(header, qbox.getMetaInfo());
            } else if (header.isSampleData() && header.hasSampleCts() && (header.isVideo() || header.isAudio())) {
                addCts(header.getSampleCts());
            }
        }
        // Recognised or not, each chunk goes on down the pipe.
        return super.offer(chunk);
    }

    private void readMeta(QBoxHeader header, QBoxMetaInfo meta) {
        Codec codec = QBoxUtil.getCodecFromSampleType(header.getSampleStreamType());
        if (codec == null) {
            return;
        }
        // The first meta box of each kind wins; a codec value of 0 means none has been set yet.
        if (meta.isVideo() && videoCodec == 0) {
            videoCodec = codec.dbValue();
            frameWidth = (int) meta.getWidth();
            frameHeight = (int) meta.getHeight();
            ticksPerFrame = (int) meta.getFrameticks();
        } else if (meta.isAudio() && audioCodec == 0) {
            audioCodec = codec.dbValue();
        }
    }

    private void addCts(long cts) {
        // A wrap is assumed when the new value falls more than 2^31 below the last one. For
        // example, with last 4,294,967,000 and raw 100, 100 < 2,147,483,352, so the base becomes
        // 4,294,967,296 and the CTS 4,294,967,396. Smaller backward steps, such as reordered
        // samples, are kept as they are.
        if (lastCts >= 0 && cts + ctsBase < lastCts - (1L << 31)) {
            // the 32-bit CTS wrapped
            ctsBase += 1L << 32;
        }
        cts += ctsBase;
        if (firstCts < 0 || cts < firstCts) {
            firstCts = cts;
        }
        lastCts = Math.max(lastCts, cts);
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public GeoLocation getLocation() {
        return null;
    }

    @Override
    public Range<Long> getCtsRange() {
        if (firstCts >= 0) {
            // The stop is pushed one frame past the last sample so that frame's length counts. For
            // example, first 0, last 90000 and 3000 ticks per frame give 0 to 93000. With no frame
            // ticks known, the stop is the last CTS.
            return new Range<>(firstCts, lastCts + ticksPerFrame);
        }
        // Null when neither samples with CTS nor a footer were seen.
        return footerCts;
    }

    @Override
    public long getDuration() {
        Range<Long> range = getCtsRange();
        // In 90 kHz ticks, and 0 when no range is known.
        return range == null ? 0 : range.getStop() - range.getStart();
    }

    @Override
    public Boolean getEndOfRecording() {
        return null;
    }

    @Override
    public int getVideoCodec() {
        return videoCodec;
    }

    @Override
    public int getAudioCodec() {
        return audioCodec;
    }

    @Override
    public int getFrameWidth() {
        return frameWidth;
    }

    @Override
    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public SimpleTransformMatrix getTransform() {
        return null;
    }

    @Override
    public VideoDar getDar() {
        return null;
    }

    @Override
    public int getTicksPerFrame() {
        return ticksPerFrame;
    }

    @Override
    public List<BookmarkInfo> getBookmarks() {
        return null;
    }

    @Override
    public QBoxPssHeader getPssHeader() {
        return qboxProcessor.getPssHeader();
    }

    @Override
    public Map<String, Variant> getAdditionalInformation() {
        return Collections.emptyMap();
    }

    @Override
    public long getPrerecordTransition() {
        return qboxProcessor.getPrerecordTransition();
    }

    @Override
    public boolean hasCorruptData() {
        return qboxProcessor.hasCorruptData();
    }
}
