/*
 * Writes buffered audio and video frames for one recording to per-channel output channels and
 * signals end of media on each channel once. addFrame drops frames before startTime, which must be
 * set externally before frames arrive. When a frame's group changes, it starts a new audio or
 * video segment on the output. After a stop, frames at or past endTime mark that channel's stream
 * complete, and a channel fires endOfMedia when both streams are complete. stop records the end
 * time and a finalize deadline 3 seconds later. drain waits on this monitor until all channels
 * have finished, shutdown begins or the deadline passes, then complete closes whatever remains.
 */
package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

class BufferedFrameRecordingReceiver implements BufferedFrameReceiver {

    /**
     * This is both the grace period after stop and the upper bound for a single drain wait.
     */
    private static final long MAX_FINALIZE_TIME_MS = 3000L;

    /**
     * All per-channel arrays are indexed by position in the constructor's channel list, which is
     * matched against frameGroup.channelIndex.
     */
    RecordingOutputChannel[] outputChannels;
    RecordingStartTime startTime;
    boolean stopped;
    boolean shuttingDown, finished;
    long endTime;
    long finalizeTime;
    AudioBufferedFrameGroup[] audioFrameGroup;
    boolean[] completedAudio;
    VideoBufferedFrameGroup[] videoFrameGroup;
    boolean[] completedVideo;
    /**
     * Ensures endOfMedia is sent at most once per channel, whether from addFrame, the constructor
     * or complete.
     */
    boolean firedEom[];

    public BufferedFrameRecordingReceiver(RecordingOutputChannelGroup outputChannelGroup, List<LocalVideoChannel> channels) {
        final int numChannels = channels.size();
        outputChannels = new RecordingOutputChannel[numChannels];

        audioFrameGroup = new AudioBufferedFrameGroup[numChannels];
        completedAudio = new boolean[numChannels];
        videoFrameGroup = new VideoBufferedFrameGroup[numChannels];
        completedVideo = new boolean[numChannels];
        firedEom = new boolean[numChannels];

        for (int i = 0; i < numChannels; ++i) {
            final LocalVideoChannel channel = channels.get(i);

            // A channel may have no output channel, in which case it is not recorded.
            outputChannels[i] = outputChannelGroup.getChannel(channels.get(i));

            // A stream counts as already complete when the channel has no output or nothing of
            // that kind is recorded.
            completedAudio[i] = (outputChannels[i] == null) || (channel.getRecordAudio() == null);
            completedVideo[i] = (outputChannels[i] == null) || (channel.getRecordVideo() == null);

            // Channels with nothing to record are closed up front, so areAllTrue(firedEom) only
            // waits on channels that receive data.
            if (completedAudio[i] && completedVideo[i]) {
                firedEom[i] = true;
                if (outputChannels[i] != null)
                    outputChannels[i].endOfMedia();
            }
        }
    }

    public String toString() {
        return "rec " + startTime + (stopped ? ("-" + Instant.ofEpochMilli(endTime)) : "...");
    }

    @Override
    public RecordingStartTime replaceWithNewRecording(long videoPrefixMillis, long audioPrefixMillis) {
        stop();
        // The next recording starts exactly at this one's end for both audio and video; both
        // prefix arguments go unused here.
        return new RecordingStartTime(endTime, endTime);
    }

    @Override
    public boolean stopRecording() {
        stop();
        return true;
    }

    @Override
    public synchronized void aboutToShutdown() {
        shuttingDown = true;
        // Wakes a drain that is waiting on this monitor so it rechecks canComplete.
        notifyAll();
    }

    /**
     * Waits, using the drain blocker, until the recording is finished, the process is shutting down or the finalize
     * time has passed, then completes the recording.
     */
    @Override
    public synchronized void drain(BufferedFrameRouter router, boolean lastReceiver, DrainBlocker drainBlocker)
            throws InterruptedException {
        if (drainBlocker != null) {
            // The condition is rechecked after every wake. With no blocker, drain completes at
            // once.
            while (!canComplete())
                drainBlocker.drainWait(this, getTimeToComplete());
        }
        complete();
    }

    private boolean canComplete() {
        // Before stop has run, finalizeTime is still 0, so the deadline test already holds.
        return finished || shuttingDown || DateUtil.currentTimeMillis() >= finalizeTime;
    }

    private int getTimeToComplete() {
        final long time = finalizeTime - DateUtil.currentTimeMillis();
        // Clamps the remaining time to 0..3000 and adds 1 so the wait is never zero. For example,
        // 1200 ms left gives 1201, and a passed deadline gives 1.
        return 1 + (int) Math.max(0, Math.min(time, MAX_FINALIZE_TIME_MS));
    }

    private synchronized void complete() {
        // Runs only once. Afterwards every stream is marked complete, and later frames are refused
        // through the finished check in addFrame.
        if (!finished) {
            finished = true;
            for (int channelIndex = 0; channelIndex < outputChannels.length; ++channelIndex) {
                completedVideo[channelIndex] = true;
                completedAudio[channelIndex] = true;

                if (!firedEom[channelIndex]) {
                    firedEom[channelIndex] = true;
                    // Channels without an output already had firedEom set in the constructor, so
                    // only real outputs are called here.
                    outputChannels[channelIndex].endOfMedia();
                }
            }
            notifyAll();
        }
    }

    @Override
    public boolean addFrame(BufferedFrame frame) {
        // Audio and video have separate start times; earlier frames are released and reported as
        // consumed.
        if (frame.frameTime < (frame.frameGroup.video ? startTime.videoStartTime : startTime.audioStartTime)) {
            frame.release(); // Frame precedes the start of the recording.
            return true;
        }

        final int channelIndex = frame.frameGroup.channelIndex;
        final boolean video = frame.frameGroup.video;
        // After stop, any frame at or past endTime, or any frame once finished, is not written. It
        // only marks its stream complete and returns false.
        if (stopped && (frame.frameTime >= endTime || finished)) {
            /* Release the audio or video channel when there is no "more data" for that channel. The end time has already
             * been determined, and audio and video may reach it at different times. We fire the eom (end of media)
             * event once both audio and video have reached it. */
            boolean completedSomething = false;
            if (video) {
                if (!completedVideo[channelIndex]) {
                    completedSomething = true;
                    completedVideo[channelIndex] = true;
                }
            }
            else {
                if (!completedAudio[channelIndex]) {
                    completedSomething = true;
                    completedAudio[channelIndex] = true;
                }
            }

            // Only the first such frame per stream changes state. For example, if video reaches
            // endTime first, the channel's endOfMedia fires later, when audio does too.
            if (completedSomething) {
                synchronized (this) {
                    // Rechecking finished under the lock prevents firing again after complete has
                    // closed everything.
                    if (!finished) {
                        if (completedVideo[channelIndex] && completedAudio[channelIndex] && !firedEom[channelIndex]) {
                            firedEom[channelIndex] = true;
                            outputChannels[channelIndex].endOfMedia();
                        }
                        // The last channel to fire marks the receiver finished and wakes drain.
                        if (areAllTrue(firedEom)) {
                            finished = true;
                            notifyAll();
                        }
                    }
                }
            }

            return false;
        }

        final RecordingOutputChannel channel = outputChannels[channelIndex];
        if (channel == null) {
            frame.release(); // Channel is not being recorded
            return true;
        }

        if (video) {
            if (frame.frameMeta != null) {
                // A different group object means a new segment; startVideo receives the group's
                // metadata, epoch and the first frame's timestamp.
                if (videoFrameGroup[channelIndex] != frame.frameGroup) {
                    // Frames are dropped until an iframe arrives, so each video segment begins on
                    // an iframe.
                    if (!frame.frameMeta.iframe) {
                        frame.release(); // A new video group must start with an iframe, drop and move on
                        return true;
                    }
                    final VideoBufferedFrameGroup frameGroup = (VideoBufferedFrameGroup) frame.frameGroup;
                    videoFrameGroup[channelIndex] = frameGroup;
                    channel.startVideo(frameGroup.meta, frameGroup.epoch, frame.frameMeta.timestamp);
                }
                channel.videoFrame(frame.frameMeta, frame.frame);
            }
            else {
                // A null frameMeta marks a pause. It clears the group only if that group is still
                // current, and it reports noAudioOrVideo once audio is inactive as well.
                synchronized (this) {
                    final VideoBufferedFrameGroup frameGroup = (VideoBufferedFrameGroup) frame.frameGroup;
                    if (videoFrameGroup[channelIndex] == frameGroup) {
                        videoFrameGroup[channelIndex] = null;
                        if (audioFrameGroup[channelIndex] == null)
                            channel.noAudioOrVideo();
                    }
                }
            }
        }
        else {
            if (frame.frameMeta != null) {
                // Unlike video, an audio segment can start on any frame.
                if (audioFrameGroup[channelIndex] != frame.frameGroup) {
                    final AudioBufferedFrameGroup frameGroup = (AudioBufferedFrameGroup) frame.frameGroup;
                    audioFrameGroup[channelIndex] = frameGroup;
                    channel.startAudio(frameGroup.meta, frameGroup.epoch, frame.frameMeta.timestamp);
                }
                channel.audioFrame(frame.frameMeta, frame.frame);
            }
            else {
                // Audio pause, handled like the video pause above.
                synchronized (this) {
                    final AudioBufferedFrameGroup frameGroup = (AudioBufferedFrameGroup) frame.frameGroup;
                    if (audioFrameGroup[channelIndex] == frameGroup) {
                        audioFrameGroup[channelIndex] = null;
                        if (videoFrameGroup[channelIndex] == null)
                            channel.noAudioOrVideo();
                    }
                }
            }
        }

        return true;
    }

    private void stop() {
        // Calling stop again moves endTime and the deadline forward to the new current time.
        endTime = DateUtil.currentTimeMillis();
        finalizeTime = endTime + MAX_FINALIZE_TIME_MS;

        stopped = true;
    }

    private static boolean areAllTrue(boolean[] vals) {
        // An empty array yields true.
        for (int i = 0; i < vals.length; ++i) {
            if (!vals[i])
                return false;
        }
        return true;
    }

}
