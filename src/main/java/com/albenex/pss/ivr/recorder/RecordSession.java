/*
 * Groups a recording's per-input channels and decides when the whole recording is complete. The
 * constructor starts the underlying session and makes a RecordChannel for each input that records
 * video or audio. Completion needs both stop() and a channelComplete report from every channel, in
 * either order. Whichever happens last calls recordingComplete once and wakes waitForCompletion.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.prerecord.RecordingOutputChannel;
import com.albenex.pss.ivr.recorder.prerecord.RecordingOutputChannelGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.stream.Collectors;

public class RecordSession implements RecordingOutputChannelGroup {
    private static final Log LOG = Log.makeLog();

    final RecordChannelErrorListener listener;
    final LocalVideoInputRecorderServices services;
    LocalVideoInputRecordSession session;

    boolean isLiveSession = true;

    private HashMap<LocalVideoChannel, RecordChannel> channels = new HashMap<>();

    public RecordSession(RecordChannelErrorListener listener, LocalVideoInputRecorderServices services) {
        this.listener = listener;
        this.services = services;
        this.session = services.startRecording();

        for (LocalVideoChannel channel : services.getChannels()) {
            if (channel.getRecordVideo() != null || channel.getRecordAudio() != null)
                channels.put(channel, new RecordChannel(this, channel));
        }
    }

    /**
     * Only the first call has any effect; if channels are still open, completion is left to the
     * last channelComplete.
     */
    public synchronized void stop() {
        if (!isLiveSession)
            return;

        isLiveSession = false;
        session.stopping();

        if (isCompleted()) {
            session.recordingComplete();
            notifyAll();
        }
    }

    synchronized void channelComplete(RecordChannel channel) {
        // Removes the entry by value; an unknown or already removed channel is ignored, so a
        // repeated report does nothing.
        if (channels.values().remove(channel)) {
            if (isCompleted()) {
                LOG.info("Channel %s complete -> recording complete", channel.getName());
                session.recordingComplete();
                notifyAll();
            } else if (isLiveSession) {
                LOG.info("Channel %s complete -> still recording", channel.getName());
            } else {
                LOG.info("Channel %s complete -> waiting for channels %s", channel.getName(), remainingChannelsStr());
            }
        }
    }

    private String remainingChannelsStr() {
        return StringUtil.cList(channels.keySet().stream().map(s -> s.getName()).collect(Collectors.toList()));
    }

    synchronized void waitForCompletion() throws InterruptedException {
        // Loops because notifyAll is sent only when completion is reached, and wait may also
        // return spuriously.
        while (!isCompleted()) {
            wait();
        }
    }

    synchronized boolean isCompleted() {
        return !isLiveSession && channels.isEmpty();
    }

    @Override
    public synchronized RecordingOutputChannel getChannel(LocalVideoChannel channel) {
        // Returns null for inputs that record nothing or whose channel has already completed.
        return channels.get(channel);
    }
}
