/*
 * Follows the top-level box framing of the stream chunk by chunk while passing every chunk on
 * unchanged. offer collects each box header into a 16-byte buffer and startBox turns it into a
 * count of payload bytes. Only a moov box of at most 64 MiB is copied whole; when its last byte
 * arrives, readMovieBox parses it and fills the fields that the getters return. Until then, or for
 * a file without a kept movie box, the fields keep their zero or null defaults.
 */
package com.albenex.pss.manager.model.download;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.Mp4TrackMetadataInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The media analysis of an MP4/MOV file as its bytes pass through the pipe unchanged: the
 * top-level boxes are followed and the movie box (wherever it lies in the file) is kept and read
 * for the duration, start time, frame size, aspect, transform, frame timing and codecs. Times are
 * given in 90 kHz ticks.
 */
public class Mp4MetadataProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements MediaFileMetadataProcessor {
    private static final Log LOG = Log.makeLog();

    /**
     * Unit of the duration, frame timing and CTS range: a 10 s track gives 900000.
     */
    private static final long TICKS_PER_SEC = 90000;
    /** Larger movie boxes are taken as corruption and not kept. */
    private static final long MAX_MOOV_SIZE = 64L * 1024 * 1024;
    /** Seconds from the MP4 epoch (1904) to 1970. */
    private static final long MP4_EPOCH_OFFSET_SECS = 2082844800L;

    /**
     * Holds the 8-byte compact header, or 16 bytes when the size field is 1 and a 64-bit size
     * follows.
     */
    private final byte[] header = new byte[16];
    /**
     * Header bytes gathered so far. offer only adds to it while boxLeft is 0, and startBox resets
     * it once the size is known.
     */
    private int headerFill;
    /** Bytes of the current top-level box still to come. */
    private long boxLeft;
    /**
     * Set only while a kept movie box is being copied; it starts with the header so the copy
     * parses as a standalone box.
     */
    private ByteArrayOutputStream moov;

    private Date startTime;
    private long duration;
    private int videoCodec;
    private int audioCodec;
    private int frameWidth;
    private int frameHeight;
    private VideoDar dar;
    private SimpleTransformMatrix transform;
    /**
     * Duration of the first time-to-sample entry of the video track in 90 kHz ticks; 0 when
     * unknown.
     */
    private int ticksPerFrame;
    private QBoxPssHeader pssHeader;
    private long prerecordTransition;

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
        byte[] data = chunk.getData();
        int i = 0;
        // A chunk may end inside a header or span several boxes, so the header and box state carry
        // over between calls.
        while (i < data.length) {
            if (boxLeft == 0) {
                header[headerFill++] = data[i++];
                // The header is judged after 8 bytes, and again after 16 when the first 8
                // announced a 64-bit size.
                if (headerFill == 8 || headerFill == 16) {
                    startBox();
                }
            } else {
                // Takes as much of the current box as this chunk holds; the min keeps the int cast
                // in range.
                int n = (int) Math.min(boxLeft, data.length - i);
                if (moov != null) {
                    moov.write(data, i, n);
                }
                boxLeft -= n;
                i += n;
                // The movie box is complete only once its last byte is consumed, which may be
                // several chunks later.
                if (boxLeft == 0 && moov != null) {
                    readMovieBox(moov.toByteArray());
                    moov = null;
                }
            }
        }
        // The next stage gets the bytes unchanged, whatever the analysis found.
        return super.offer(chunk);
    }

    private void startBox() {
        ByteBuffer bb = ByteBuffer.wrap(header);
        // The mask reads the 32-bit size unsigned, so sizes above 2 GiB stay positive.
        long size = bb.getInt(0) & 0xffffffffL;
        if (size == 1 && headerFill == 8) {
            return; // a 64-bit size follows
        }
        if (size == 1) {
            size = bb.getLong(8);
        } else if (size == 0) {
            size = Long.MAX_VALUE; // the box runs to the end of the file
        }
        String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
        // A box cannot be smaller than its own header. Treating it as running to the end stops the
        // stream's later bytes from being read as headers.
        if (size < headerFill) {
            LOG.warn("Malformed MP4 box %s of size %s; the rest of the file is not analysed", type, size);
            size = Long.MAX_VALUE;
        }
        // Only the payload remains because the header is already consumed: a 1000-byte box with an
        // 8-byte header leaves 992.
        boxLeft = size == Long.MAX_VALUE ? size : size - headerFill;
        // Oversized and unbounded boxes are never kept, so readMovieBox never sees them; the size
        // bound also keeps the int cast exact.
        if ("moov".equals(type) && size <= MAX_MOOV_SIZE) {
            moov = new ByteArrayOutputStream((int) size);
            moov.write(header, 0, headerFill);
        }
        headerFill = 0;
    }

    private void readMovieBox(byte[] data) {
        try (IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(data), Mp4BoxParser.get())) {
            MovieBox movieBox = isoFile.getMovieBox();
            Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();
            meta.processMovieBox(movieBox);
            // Takes the longer of the longest track and the movie header's duration over
            // timescale. For example, 54000 at a timescale of 600 is 90 s, which gives 8100000
            // ticks.
            double seconds = meta.maxTrackDuration;
            MovieHeaderBox mvhd = movieBox.getMovieHeaderBox();
            if (mvhd != null && mvhd.getTimescale() > 0) {
                seconds = Math.max(seconds, (double) mvhd.getDuration() / mvhd.getTimescale());
            }
            duration = Math.round(seconds * TICKS_PER_SEC);
            // A creation time left at zero (the MP4 epoch) is unknown.
            if (mvhd != null && mvhd.getCreationTime() != null && mvhd.getCreationTime().getTime() > -MP4_EPOCH_OFFSET_SECS * 1000) {
                startTime = mvhd.getCreationTime();
            }
            VideoStreamMetadata video = meta.videoMeta;
            if (video != null) {
                videoCodec = video.codec.dbValue();
                frameWidth = video.frameSize.width;
                frameHeight = video.frameSize.height;
                dar = video.dar;
                transform = video.getDefaultTransform();
                TimeToSampleBox stts = meta.videoSampleTableBox.getTimeToSampleBox();
                if (stts != null && !stts.getEntries().isEmpty() && meta.videoTicksPerSec > 0) {
                    // Scales the first delta to 90 kHz: a delta of 1001 at 30000 per second gives
                    // 1001 * 90000 / 30000 = 3003.
                    ticksPerFrame = (int) (stts.getEntries().get(0).getDelta() * TICKS_PER_SEC / meta.videoTicksPerSec);
                }
            }
            AudioStreamMetadata audio = meta.getDefaultAudioMeta();
            if (audio != null && audio.codec != null) {
                audioCodec = audio.codec.dbValue();
            }
            prerecordTransition = meta.prerecordTransition;
            // The PSS header is only read when the track metadata found its QBox.
            if (meta.pssHeaderQBox != null) {
                pssHeader = QBoxReader.readQBoxContainer(meta.pssHeaderQBox).getPssHeader();
            }
        } catch (Throwable e) {
            LOG.error(e, "Cannot analyse the MP4 movie box: %s", e.getMessage());
        }
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    /**
     * MP4 analysis gives no location, end-of-recording flag or bookmarks, so these return null.
     */
    @Override
    public GeoLocation getLocation() {
        return null;
    }

    @Override
    public Range<Long> getCtsRange() {
        // The range starts at 0 and spans the duration in 90 kHz ticks.
        return new Range<>(0L, duration);
    }

    @Override
    public long getDuration() {
        return duration;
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
        return transform;
    }

    @Override
    public VideoDar getDar() {
        return dar;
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
        return pssHeader;
    }

    @Override
    public Map<String, Variant> getAdditionalInformation() {
        return Collections.emptyMap();
    }

    @Override
    public long getPrerecordTransition() {
        return prerecordTransition;
    }
}
