package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.ivr.input.LocalVideoChannel;

/**
 * The output channels of one recording, looked up by input channel.
 */
public interface RecordingOutputChannelGroup {

    /** The output of the channel, or null when the channel is not recorded. */
    RecordingOutputChannel getChannel(LocalVideoChannel channel);
}
