package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.prerecord.RecordingOutputChannel;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Records one channel of a recording session into a sequence of files. Frame times are turned
 * into 90 kHz timestamps counted from the channel's recording start (its first frame). A new file
 * is started at the first video key frame (or, without video, the first audio frame) once the
 * current file has reached the file duration, and, if the services ask for it, when audio and
 * video both pause. The channel reports completion to the session once the media has ended and
 * every file is written.
 */
class RecordChannel implements RecordingOutputChannel {
    private static final Log LOG = Log.makeLog();

    private static final int TIMEBASE = RecordFile.TIMEBASE;

    private final RecordSession session;
    private final LocalVideoChannel input;
    private final UUID recordingId = UUID.randomUUID();
    private final Object mutex = new Object();

    private final List<RecordFile> openFiles = new ArrayList<>();
    private RecordFile file;
    private int fileIndex;
    private Instant recordingStartTime;
    private long lastPts;

    private RtspVideoStreamMetadata videoMeta;
    private long videoEpochMillis;
    private RtspAudioStreamMetadata audioMeta;
    private long audioEpochMillis;

    private boolean endOfMedia;
    private boolean completeReported;
    private boolean failureReported;

    RecordChannel(RecordSession session, LocalVideoChannel input) {
        this.session = session;
        this.input = input;
    }

    String getName() {
        return input.getName();
    }

    @Override
    public String toString() {
        return "RecordChannel[" + input.getName() + "]";
    }

    @Override
    public void startVideo(RtspVideoStreamMetadata meta, Instant epoch, long timestamp) {
        synchronized (mutex) {
            videoMeta = meta;
            videoEpochMillis = epoch.toEpochMilli();
            setRecordingStart(videoEpochMillis, meta.clock, timestamp);
        }
    }

    @Override
    public void startAudio(RtspAudioStreamMetadata meta, Instant epoch, long timestamp) {
        synchronized (mutex) {
            audioMeta = meta;
            audioEpochMillis = epoch.toEpochMilli();
            setRecordingStart(audioEpochMillis, meta.clock, timestamp);
        }
    }

    private void setRecordingStart(long epochMillis, int clock, long timestamp) {
        if (recordingStartTime == null) {
            recordingStartTime = Instant.ofEpochMilli(epochMillis + timestamp * 1000 / clock);
            LOG.info("%s recording starts %s", this, recordingStartTime);
        }
    }

    /** The 90 kHz timestamp, from the recording start, of a frame of a stream. */
    private long toPts(long epochMillis, int clock, long timestamp) {
        return (epochMillis - recordingStartTime.toEpochMilli()) * (TIMEBASE / 1000) + timestamp * TIMEBASE / clock;
    }

    @Override
    public void videoFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (mutex) {
            if (endOfMedia || videoMeta == null) {
                frameMeta.release();
                return;
            }
            long pts = toPts(videoEpochMillis, videoMeta.clock, frameMeta.timestamp);
            RecordFile f = getFile(pts, frameMeta.iframe);
            lastPts = Math.max(lastPts, pts);
            f.appendVideoFrame(videoMeta, pts, frameMeta.iframe, frame, frameMeta::release);
        }
    }

    @Override
    public void audioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        synchronized (mutex) {
            if (endOfMedia || audioMeta == null) {
                frameMeta.release();
                return;
            }
            long pts = toPts(audioEpochMillis, audioMeta.clock, frameMeta.timestamp);
            RecordFile f = getFile(pts, videoMeta == null);
            lastPts = Math.max(lastPts, pts);
            f.appendAudioFrame(audioMeta, pts, frame, frameMeta::release);
        }
    }

    /**
     * The file a frame at pts goes to; a frame that may start a file rolls the current file over
     * once it has reached the file duration.
     */
    private RecordFile getFile(long pts, boolean canStartFile) {
        if (file != null && canStartFile) {
            long durationTicks = (long) session.services.getFileDurationSecs() * TIMEBASE;
            if (durationTicks > 0 && pts - file.startPts >= durationTicks) {
                file.rolledOver(pts);
                file = null;
            }
        }
        if (file == null) {
            Instant fileStartTime = recordingStartTime.plusMillis(pts / (TIMEBASE / 1000));
            file = new RecordFile(session, this, input, recordingStartTime, fileStartTime, recordingId, fileIndex++, null, pts);
            openFiles.add(file);
        }
        return file;
    }

    @Override
    public void noAudioOrVideo() {
        synchronized (mutex) {
            videoMeta = null;
            audioMeta = null;
            if (file != null && session.services.rollFileWhenNoAudioOrVideo()) {
                file.rolledOver(lastPts);
                file = null;
            }
        }
    }

    @Override
    public void endOfMedia() {
        synchronized (mutex) {
            if (endOfMedia) {
                return;
            }
            endOfMedia = true;
            if (file != null) {
                file.close();
                file = null;
            }
        }
        checkComplete();
    }

    /** Called by a file of this channel once it is written (or has failed). */
    void fileComplete(RecordFile recordFile) {
        synchronized (mutex) {
            openFiles.remove(recordFile);
        }
        checkComplete();
    }

    /** Called by a file of this channel that cannot go on; the session is told once. */
    void recordingFailed(AbnormalRecordingStopReason reason) {
        synchronized (mutex) {
            if (failureReported) {
                return;
            }
            failureReported = true;
        }
        synchronized (session) {
            if (!session.isLiveSession) {
                return;
            }
        }
        LOG.warn("%s failed: %s", this, reason);
        session.listener.recordingFailed(reason);
    }

    private void checkComplete() {
        synchronized (mutex) {
            if (!endOfMedia || !openFiles.isEmpty() || completeReported) {
                return;
            }
            completeReported = true;
        }
        session.channelComplete(this);
    }
}
