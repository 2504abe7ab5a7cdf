/*
 * Buffers one recording output file's video, audio and subtitle samples into an MP4 on a dedicated
 * writer thread. Caller threads enqueue WriterTask lambdas under mutex, and the writer thread
 * waits on mutex, runs each task outside the lock, then drains the builder's sequential bytes and
 * seekable fixups to the file. Disk space is reserved in chunks ahead of the estimated size. A
 * failed reservation or write marks the recording as failed and closes the file. close() queues
 * the final tasks, the last of which stops the loop, after which the file is either completed with
 * its metadata and digest or aborted, and the channel is told.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.mediaserver.codec.SubtitleUtil;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.ChunkingMdatAllocator;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilderWithQboxes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class RecordFile {
    /**
     * 1000 * 36 * 1000 is 36,000,000 bytes; space is reserved in steps of at least this size,
     * starting with one step when the file is opened.
     */
    static final long ALLOCATION_CHUNK_SIZE = 1000 * 36 * 1000;
    private static final Log LOG = Log.makeLog();

    /**
     * Ticks per second of the presentation timestamps; burn-in times divide pts by 90 to get
     * milliseconds, so pts 180000 is 2000 ms.
     */
    protected static final int TIMEBASE = 90 * 1000;

    private static final int AUTO_CLOSE_TIME_MS = 5000;
    /**
     * Per-second task allowance, multiplied by the queue length in seconds to bound writerTasks.
     */
    private static final int MAX_TASK_QUEUE_PER_SEC = 47 * 3;
    
    private RecordSession session;
    private RecordChannel channel;
    private LocalVideoChannel input;

    private Mp4Builder.FileType fileType;
    private Instant startTime;
    private boolean closed;
    /**
     * Subtracted from every incoming pts so the file's samples start at zero; endPts stays null
     * until rolledOver and, once set, fixes the reported duration.
     */
    long startPts;
    Long endPts;
    private Instant recordingStartTime;
    private UUID recordingId;
    private int fileIndex;

    private RecorderBurninGenerator burnin;
    private RecorderBurninGenerator jsonBurnin;
    private String gpsBurnin;

    /**
     * Last JSON burn-in text that was queued, so unchanged text produces no new sample.
     */
    private String lastJsonSubtitleText;

    private Mp4IncrementalBuilderWithQboxes mp4builder;
    /**
     * Bit flags gathered by the writer thread and handed to the builder by the first task close()
     * queues.
     */
    private int compatibilityFlags;

    private LocalVideoInputRecorderFile file;
    /**
     * Bytes currently allocated for the file; it is used only by canAddMdatData, which runs inside
     * tasks on the writer thread.
     */
    private long reservedSpace;

    private long estimatedFileSize;

    /**
     * Once set, canAddMdatData refuses every further sample; rolled records that the file ended by
     * rollover.
     */
    private boolean recordingError;
    private boolean rolled;

    private Object mutex = new Object();
    /**
     * Set by the last task close() queues; ends the writer loop.
     */
    private boolean writingComplete;

    private int maxTaskQueue;
    /**
     * Guarded by mutex; appends are dropped once it holds maxTaskQueue tasks.
     */
    private ArrayDeque<WriterTask> writerTasks;
    private FixupMdatAllocator mdatAllocator;
    
    RecordFile(RecordSession session, RecordChannel channel, LocalVideoChannel input, Instant recordingStartTime, Instant fileStartTime, UUID recordingId, int fileIndex, RtspTimingAnalyzer timingAnalyzer, long startPts) {
        this.session = session;
        this.channel = channel;
        this.input = input;
        this.recordingStartTime = recordingStartTime;
        this.recordingId = recordingId;
        this.fileIndex = fileIndex;

        burnin = session.services.createBurninGenerator(input, timingAnalyzer);
        jsonBurnin = session.services.createJsonBurninGenerator(input, null);
        this.startPts = startPts;

        // Example: with 10 s audio and 20 s video prerecord, 5 + 20 = 25 seconds times 141 gives a
        // limit of 3525 queued tasks.
        int maxTaskQueueSeconds = 5 + Math.max((int)session.services.getAudioPrerecordTime().getSeconds(), (int)session.services.getVideoPrerecordTime().getSeconds());

        maxTaskQueue = maxTaskQueueSeconds * MAX_TASK_QUEUE_PER_SEC;
        writerTasks = new ArrayDeque<>(maxTaskQueue);
        fileType = session.services.getFileType(input.getRecordAudio() != null);

        // The fixup allocator lets the builder patch earlier bytes later; the writer thread
        // enables fixups only when the opened channel is seekable.
        mdatAllocator = new FixupMdatAllocator(new ChunkingMdatAllocator());
        mp4builder = new Mp4IncrementalBuilderWithQboxes(fileType, mdatAllocator, TIMEBASE);

        startTime = fileStartTime;

        mp4builder.setStartTime(Date.from(fileStartTime));

        // The full GPS subtitle track is always declared, while the simple and JSON burn-in tracks
        // are declared only when their generators exist.
        if (burnin != null)
            mp4builder.setSubtitleMeta(getSubtitleMetadata());

        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, 12));

        if (jsonBurnin != null)
            mp4builder.setSubtitleMeta(getSensorSubtitleMetadata());

        LOG.info("Created %s", this);

        // The writer thread starts last, after every field it reads is set; appends may queue
        // tasks before it has opened the file.
        Thread t = new Thread(this::writerThread);
        t.setName("record-"+input.getName());
        t.start();
    }

    public String toString() {
        return "RecordFile["+input.getName()+"] "+startPts;
    }

    public void rolledOver(long endPts) {
        this.endPts = endPts;
        this.rolled = true;
        // Closes at once when the file already has an audio track, otherwise after 5000 ms, during
        // which appends are still accepted; close() only acts on its first call.
        session.services.getExecutor().schedule(this::close, mp4builder.hasAudioMeta() ? 0 : AUTO_CLOSE_TIME_MS, TimeUnit.MILLISECONDS);
    }

    public void close() {
        synchronized (mutex) {
            if (!closed) {
                closed = true;
                // The three tasks run in order on the writer thread: the flags are set before the
                // media data is finished, and writingComplete is set last so the loop exits only
                // after the bytes produced by mdatComplete have been drained.
                writerTasks.add(() -> mp4builder.setPssCompatibilityFlags(compatibilityFlags));
                writerTasks.add(mp4builder::mdatComplete);
                writerTasks.add(() -> writingComplete = true);
                mutex.notifyAll();
            }
        }
    }

    public void appendVideoFrame(VideoStreamMetadata videoMeta, long pts, boolean iframe, ByteBuf frame, Runnable onSaved) {
        synchronized (mutex) {
            // When closed or the queue is full the frame is dropped and onSaved runs at once on
            // the caller's thread, so the caller always gets its callback; the size check happens
            // before the up to five tasks for this frame are added.
            if (!closed && writerTasks.size() < maxTaskQueue) {
                // Computed once and captured by every task of this frame, so all its samples share
                // the same file-relative time.
                long filePts = pts - startPts;

                final String thisFrameGpsBurnin = session.services.getGpsBurnin();

                // A GPS sample is queued only when the text differs from the previous frame's; a
                // change to null just records the null, so a later non-null value is written
                // again.
                if (!StringUtil.areEqual(thisFrameGpsBurnin, gpsBurnin)) {
                    gpsBurnin = thisFrameGpsBurnin;

                    if (thisFrameGpsBurnin != null) {
                        writerTasks.add(() -> {
                            ByteBuffer subtitle = SubtitleUtil.subtitleStringToSample(StringUtil.nonNull(thisFrameGpsBurnin));

                            if (canAddMdatData(subtitle.remaining())) {
                                mp4builder.addSubtitleIndexEntry(SubtitleStreamPurpose.FULL_GPS, filePts, subtitle.remaining(), 0, subtitle.remaining());
                                mp4builder.addMdatData(subtitle);
                            }
                        });
                    }
                }

                if (burnin != null) {
                    writerTasks.add(() -> {
                        // The burn-in time uses the absolute pts counted from the recording start,
                        // not filePts; pts 450000 gives recordingStartTime plus 5000 ms.
                        String subtitleText = burnin.getBurninText(recordingStartTime.plusMillis(pts / 90));
                        ByteBuffer subtitle = SubtitleUtil.subtitleStringToSample(subtitleText);

                        if (canAddMdatData(subtitle.remaining())) {
                            setupVideoTrackOnBuilder(videoMeta);
                            mp4builder.addSubtitleIndexEntry(SubtitleStreamPurpose.SIMPLE_BURN_IN, filePts, subtitle.remaining(), 0, subtitle.remaining());
                            mp4builder.addMdatData(subtitle);
                        }
                    });
                }

                if (jsonBurnin != null) {
                    // Unlike the simple burn-in, the JSON text is produced here on the caller
                    // thread so it can be compared with the last queued text under the mutex.
                    String subtitleText = jsonBurnin.getBurninText(recordingStartTime.plusMillis(pts / 90));
                    
                    if (!StringUtil.areEqual(subtitleText, lastJsonSubtitleText)) {
                        lastJsonSubtitleText = subtitleText;

                        writerTasks.add(() -> {
                            ByteBuffer subtitle = SubtitleUtil.subtitleStringToSample(subtitleText);

                            if (canAddMdatData(subtitle.remaining())) {
                                setupVideoTrackOnBuilder(videoMeta);
                                mp4builder.addSubtitleIndexEntry(SubtitleStreamPurpose.JSON_BURN_IN, filePts, subtitle.remaining(), 0, subtitle.remaining());
                                mp4builder.addMdatData(subtitle);
                            }
                        });
                    }
                }

                // The index entry and data are added together and only after the space check; on
                // refusal the frame is skipped but its onSaved task still runs.
                writerTasks.add(() -> {
                    if (canAddMdatData(frame.readableBytes())) {
                        setupVideoTrackOnBuilder(videoMeta);
                        int size = frame.readableBytes();
                        mp4builder.addVideoIndexEntry(filePts, size, 0, size, iframe);
                        mp4builder.addMdatData(frame);
                    }
                });

                // onSaved is a separate task, so it runs after the frame task and the drain that
                // follows it have finished.
                writerTasks.add(onSaved::run);
                mutex.notifyAll();
            } else {
                onSaved.run();
            }
        }
    }

    private void setupVideoTrackOnBuilder(VideoStreamMetadata videoMeta) {
        // Video metadata comes from the first video or burn-in sample that passes the space check,
        // and later metadata is ignored; the subtitle tasks call this too, so the track is set
        // even when their sample comes first.
        if (!mp4builder.hasVideoMeta()) {
            mp4builder.setVideoMeta(videoMeta, 3000);

            if (videoMeta.passthroughCertified)
                compatibilityFlags |= 1;
        }
    }

    public void appendAudioFrame(AudioStreamMetadata audioMeta, long pts, ByteBuf frame, Runnable onSaved) {
        synchronized (mutex) {
            // Same admission rule as video frames: the frame is dropped with an immediate onSaved
            // when closed or the queue is full.
            if (!closed && writerTasks.size() < maxTaskQueue) {
                long filePts = pts - startPts;

                writerTasks.add(() -> {
                    if (canAddMdatData(frame.readableBytes())) {
                        // Audio metadata is taken from the first accepted audio frame only.
                        if (!mp4builder.hasAudioMeta())
                            mp4builder.setAudioMeta(audioMeta);

                        int size = frame.readableBytes();
                        mp4builder.addAudioIndexEntry(filePts, size, 0, size);
                        mp4builder.addMdatData(frame);
                    }
                });

                writerTasks.add(onSaved::run);
                mutex.notifyAll();
            } else {
                onSaved.run();
            }
        }
    }

    private boolean canAddMdatData(int size) {
        // estimatedFileSize is refreshed only after each drain, so this adds the new sample and
        // the box allowance to the size as of the previous task.
        long newEstimatedSize = estimatedFileSize + size + 46; // 46 = max estimated boxes size
        
        if (!recordingError && newEstimatedSize > reservedSpace) {
            // Grows by at least one chunk: with 36,000,000 reserved and an estimate of 36,000,100,
            // the new size is 72,000,000; a sample larger than a chunk reserves exactly the
            // estimate.
            long newSize = Math.max(reservedSpace + ALLOCATION_CHUNK_SIZE, newEstimatedSize);
            
            try {
                file.increaseAllocation(newSize);
                reservedSpace = newSize;
            } catch (Throwable t) {
                LOG.error(t, "%s - Stopping recording", getStopReason(t));
                 recordingError = true;
                 close();

                 try {
                     channel.recordingFailed(getStopReason(t));
                 } catch (Throwable t2) {
                     LOG.error(t2, "Error notifying out of space");
                 }
            }
        }
        
        return !recordingError;
    }
    
    private void writerThread() {
        WritableByteChannel fileChannel = null;
        boolean success = false;

        SeekableByteChannel fsos = null;
        Digest digest = null;

        try {
            // The file is created here on the writer thread rather than in the constructor; tasks
            // queued in the meantime wait in writerTasks.
            this.file = session.session.prepareRecorderFile(input, recordingStartTime, recordingId, startTime, fileIndex, fileType.getExtension());
            this.reservedSpace = ALLOCATION_CHUNK_SIZE;
            byte burninFlags = burnin != null ? (byte)6 : 0;
            fileChannel = file.openForWriting(burninFlags, reservedSpace);
            boolean seekable = IoUtil.isSeekable(fileChannel);
            // Fixups are enabled only for a seekable channel; fsos is the same channel cast so it
            // can be repositioned.
            mdatAllocator.setFixupSupported(seekable);
            fsos = seekable ? (SeekableByteChannel)fileChannel : null;
            
            while (!writingComplete) {
                WriterTask task;

                synchronized (mutex) {
                    // Waits under mutex until a task exists; producers call notifyAll after each
                    // enqueue.
                    while ((task = writerTasks.poll()) == null)
                        mutex.wait();
                }
                
                // The task runs without the lock, so callers can enqueue while file I/O is in
                // progress.
                task.run();

                ByteBuffer bb;
                
                // Sequential output is appended at the current position; a write of zero bytes is
                // treated as failure rather than retried.
                while ((bb = mp4builder.poll()) != null) {
                    while (bb.hasRemaining()) {
                        int written = fileChannel.write(bb);

                        if (written <= 0)
                            throw new IOException("Failed to write anything to file");
                        
                        session.services.bytesWritten(written);
                    }
                }

                ByteBufferAtOffset bbAtOffset;

                // Fixups patch earlier bytes by seeking to each offset, after the sequential
                // output for this task has been written.
                while ((bbAtOffset = mp4builder.pollFixup()) != null) {
                    fsos.position(bbAtOffset.offset);
                    
                    while (bbAtOffset.data.hasRemaining()) {
                        int written = fileChannel.write(bbAtOffset.data);

                        if (written <= 0)
                            throw new IOException("Failed to seekably write anything to file");
                    }
                }

                // Refreshed after each task so canAddMdatData sees a size that includes everything
                // written so far.
                estimatedFileSize = mp4builder.getEstimatedSize();
            }

            // Reached only when the loop ends through writingComplete.
            success = true;
        } catch (Throwable t) {
            LOG.error(t, "Error on recorder thread");

            boolean wasClosed;

            synchronized (mutex) {
                // Marking closed under the mutex makes later appends drop their frames and call
                // onSaved at once; wasClosed keeps the channel from being notified when close()
                // had already run, such as after a failed allocation that already reported the
                // failure.
                wasClosed = closed;
                closed = true;
                recordingError = true;
            }

            if (!wasClosed) {
                try {
                    channel.recordingFailed(getStopReason(t));
                } catch (Throwable t2) {
                    LOG.error(t2, "Error notifying recording channel of recording failure");
                }
            }

            // Pending tasks still run so their onSaved callbacks release the caller's buffers;
            // frame writes are skipped because recordingError is set.
            WriterTask pending;

            while (true) {
                synchronized (mutex) {
                    pending = writerTasks.poll();
                }

                if (pending == null)
                    break;

                try {
                    pending.run();
                } catch (Throwable t2) {
                    LOG.error(t2, "Error running queued recorder task");
                }
            }
        } finally {
            try {
                // A null channel means the file never opened, so neither recordingComplete nor
                // recordingAborted is called.
                if (fileChannel != null) {
                    try {
                        fileChannel.close();
                    } catch (Throwable t) {
                        LOG.error(t, "Error closing recorder file");
                    }

                    if (success) {
                        // The SHA-256 digest is computed only for seekable output, by rereading
                        // the file; a failure leaves digest null but the recording is still
                        // completed.
                        if (fsos != null) {
                            try (InputStream stream = file.reopenForDigest()) {
                                if (stream != null) {
                                    List<Digest> digests = DigestController.createDigestData(stream, Digest.DigestType.SHA_256);
    
                                    if (!digests.isEmpty())
                                        digest = digests.get(0);
                                }
                            } catch (Throwable e) {
                                LOG.error(e, "Error calculating file digest");
                            }
                        }

                        VideoStreamMetadata videoMeta = mp4builder.getVideoMeta();
                        AudioStreamMetadata audioMeta = mp4builder.getAudioMeta();

                        // The duration is endPts - startPts after a rollover, otherwise the
                        // builder's estimate; for example startPts 900000 and endPts 1800000 give
                        // 900000 ticks, which is 10 s at TIMEBASE.
                        file.recordingComplete(videoMeta != null ? videoMeta.codec : null, (videoMeta != null && videoMeta.frameSize != null) ? videoMeta.frameSize.width : 0, (videoMeta != null && videoMeta.frameSize != null) ? videoMeta.frameSize.height : 0, videoMeta != null ? videoMeta.dar : null, 0, audioMeta != null ? audioMeta.codec : null, endPts != null ? (endPts - startPts) : mp4builder.getEstimatedDuration(), !rolled, mp4builder.getFilePosition(), digest);
                    } else {
                        file.recordingAborted();
                    }
                }
            } finally {
                // Runs whether the file completed, was aborted or never opened, so the channel
                // always learns this file is done.
                this.channel.fileComplete(this);
            }
        }
    }

    private AbnormalRecordingStopReason getStopReason(Throwable t) {
        // FilesystemFull maps to OUT_OF_SPACE, and every other throwable maps to ERROR.
        return t instanceof FilesystemFull ? AbnormalRecordingStopReason.OUT_OF_SPACE : AbnormalRecordingStopReason.ERROR;
    }

    /**
     * Like Runnable, but lets the builder and file calls inside tasks throw IOException.
     */
    private interface WriterTask  {
        void run() throws IOException;
    }

    private static SubtitleStreamMetadata getSubtitleMetadata() {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12);
    }

    private static SubtitleStreamMetadata getSensorSubtitleMetadata() {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.JSON_BURN_IN, 12);
    }
}
