package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.ChargeLogProcessor;
import com.albenex.pss.manager.model.download.GpsFilter;
import com.albenex.pss.manager.model.download.GpsLogProcessor;
import com.albenex.pss.manager.model.download.MediaFileMetadataProcessor;
import com.albenex.pss.manager.model.download.Mp4MetadataProcessor;
import com.albenex.pss.manager.model.download.Mp4RecoveryProcessor;
import com.albenex.pss.manager.model.download.PssFieldTripProcessor;
import com.albenex.pss.manager.model.download.PssMetadataProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The processing of one downloaded file as its bytes arrive: the bytes are fed through the stages
 * its file type calls for (GPS log, charge log, field trip, device event log, and the media
 * analysis given or that of its type: MP4, PSS, or an in-vehicle recording to recover) and written
 * to the output file; optionally the SHA-256 of the input is worked out on the way.
 */
public class DownloadPipe {
    private static final Log LOG = Log.makeLog();

    private final PssFileType fileType;
    private final ByteProcessingPipe pipe;
    private final ByteProcessingPipe.ProducerFromBytes producer;
    private final MediaFileMetadataProcessor mediaProcessor;
    private final MessageDigest inputDigest;
    private final Date startTime;
    private final Date endTime;
    private byte[] digest;

    private DownloadPipe(PssFileType fileType, ByteProcessingPipe pipe, ByteProcessingPipe.ProducerFromBytes producer,
            MediaFileMetadataProcessor mediaProcessor, MessageDigest inputDigest, Date startTime, Date endTime) {
        this.fileType = fileType;
        this.pipe = pipe;
        this.producer = producer;
        this.mediaProcessor = mediaProcessor;
        this.inputDigest = inputDigest;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static DownloadPipe create(PssFileType fileType, MediaFileMetadataProcessor mediaProcessor,
            boolean computeInputDigest, Consumer<Long> progress, Consumer<Long> storageWriteListener,
            DownloadPipeOutputFile outputFile, long length, Date startTime, Date endTime, Logic logic, Device device,
            String fileName, GeoFixEntry.GeoLocationSource locationSource, GpsFilter gpsFilter) throws IOException {
        return create(fileType, mediaProcessor, computeInputDigest, progress, storageWriteListener, outputFile, length,
                startTime, endTime, logic, device, fileName, locationSource, gpsFilter, false);
    }

    /**
     * @param mediaProcessor the analysis of a media file's content, or null for that of its file type
     * @param readOnly the bytes are processed but not written to the output file
     */
    public static DownloadPipe create(PssFileType fileType, MediaFileMetadataProcessor mediaProcessor,
            boolean computeInputDigest, Consumer<Long> progress, Consumer<Long> storageWriteListener,
            DownloadPipeOutputFile outputFile, long length, Date startTime, Date endTime, Logic logic, Device device,
            String fileName, GeoFixEntry.GeoLocationSource locationSource, GpsFilter gpsFilter, boolean readOnly)
            throws IOException {
        ByteProcessingPipe.ProducerFromBytes producer = new ByteProcessingPipe.ProducerFromBytes();
        List<ByteProcessingPipe.PipeProcessor> processors = new ArrayList<>();
        processors.add(producer);
        // The metadata stages store what they read against the device, so they need both.
        if (logic != null && device != null && fileType != null) {
            switch (fileType) {
            case GPS_LOG:
                processors.add(new GpsLogProcessor(logic, locationSource, device, fileName, true, gpsFilter));
                break;
            case POWER_LOG:
                processors.add(new ChargeLogProcessor(logic, device, fileName));
                break;
            case PSS_FIELD_TRIP:
                processors.add(new PssFieldTripProcessor(logic, device, fileName));
                break;
            case PSS_EVENT_LOG:
            case EXTERNAL_LOG:
                processors.add(new AuditProcessor(logic, device, fileName));
                break;
            default:
                break;
            }
        }
        if (mediaProcessor == null && fileType != null) {
            switch (fileType) {
            case MP4:
                mediaProcessor = new Mp4MetadataProcessor();
                break;
            case PSS: {
                PssQBoxProcessor qboxProcessor = new PssQBoxProcessor();
                processors.add(qboxProcessor);
                mediaProcessor = new PssMetadataProcessor(qboxProcessor);
                break;
            }
            case MP4_RECOVER:
            case MOV_RECOVER: {
                // the qboxes of a recording cut short are rebuilt into an MP4, which is then analysed
                PssQBoxProcessor qboxProcessor = new PssQBoxProcessor();
                qboxProcessor.setRecoveryMode(true);
                processors.add(qboxProcessor);
                processors.add(new Mp4RecoveryProcessor(fileType == PssFileType.MOV_RECOVER ? Mp4Builder.FileType.MOV : Mp4Builder.FileType.MP4,
                        (int) Math.min(Integer.MAX_VALUE, length), startTime, qboxProcessor, false));
                mediaProcessor = new Mp4MetadataProcessor();
                break;
            }
            default:
                break;
            }
        }
        if (mediaProcessor != null) {
            processors.add(mediaProcessor);
        }
        processors.add(new ByteProcessingPipe.ConsumerToStream(outputFile, storageWriteListener != null ? storageWriteListener : b -> {},
                readOnly));
        MessageDigest md = null;
        if (computeInputDigest) {
            try {
                md = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA-256 not available", e);
            }
        }
        ByteProcessingPipe pipe = new ByteProcessingPipe(progress != null ? progress : b -> {}, storageWriteListener != null ? storageWriteListener : b -> {},
                processors, length);
        return new DownloadPipe(fileType, pipe, producer, mediaProcessor, md, startTime, endTime);
    }

    public void feed(byte[] bytes) throws IOException {
        if (inputDigest != null) {
            inputDigest.update(bytes);
        }
        producer.offer(bytes);
        pipe.process();
    }

    /** The input has ended: every stage finishes its work. */
    public void bytesExhausted() throws IOException {
        if (inputDigest != null && digest == null) {
            digest = inputDigest.digest();
        }
        pipe.bytesExhausted();
    }

    public void shutdown() {
        pipe.shutdown();
    }

    public long getBytesRead() {
        return pipe.getBytesRead();
    }

    public long getBytesExpected() {
        return pipe.getBytesExpected();
    }

    public long getBytesWrittenToStorage() {
        return pipe.getBytesWrittenToStorage();
    }

    /**
     * What was found out about a media file: from its media analysis when there was one, else
     * only the times given and the input digest. Null for files that are not media, unless their input digest was
     * worked out (the elements of a multi-file recording, whose digest is read from it).
     */
    public VideoDownloadInfo getVideoInfo(boolean routineRecording) {
        if (mediaProcessor != null) {
            MediaFileMetadataProcessor m = mediaProcessor;
            Date start = m.getStartTime() != null ? m.getStartTime() : startTime;
            return new VideoDownloadInfo(start, start, null, null, m.getDuration(), null, m.getEndOfRecording(), null,
                    m.getFrameWidth(), m.getFrameHeight(), m.getDar(), m.getTicksPerFrame(), m.getVideoCodec(),
                    m.getAudioCodec(), m.getTransform(), null, null, m.getBookmarks(), null, digest, m.getLocation(),
                    m.getPrerecordTransition(), false, null, m.getAssetInfo(), routineRecording);
        }
        boolean media = fileType != null && fileType.isMedia();
        if (!media && digest == null) {
            return null;
        }
        if (media) {
            LOG.warn("No media analysis for %s file; only its times and digest are known", fileType);
        }
        // Duration in 90 kHz ticks from the times the source gave.
        Long duration = startTime != null && endTime != null ? (endTime.getTime() - startTime.getTime()) * 90 : null;
        return new VideoDownloadInfo(startTime, startTime, null, null, duration, null, null, null, 0, 0, null, 0, 0, 0,
                null, null, null, null, null, digest, null, 0L, false, null, null, routineRecording);
    }
}
