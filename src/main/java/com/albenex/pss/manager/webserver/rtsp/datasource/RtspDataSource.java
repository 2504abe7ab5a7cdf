package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;

/**
 * Something the RTSP server can play: a named source of audio and video that any number of
 * clients play through their own data streams.
 */
public interface RtspDataSource {
    String getName();

    /** Where a client's audio sent back to the device goes; null when there is no back channel. */
    AvStreamBackChannelGroup getBackChannelGroup();

    /** Starts the source; what it learns goes to the listener. */
    void setListener(RtspDataSourceListener listener);

    /**
     * A new playback for a client, of audio and/or video, or null when the source is closed.
     * @throws InvalidRangeException when the source cannot play the range
     */
    RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo) throws InvalidRangeException;

    boolean isLive();

    AvStream getSource();

    void close();
}
