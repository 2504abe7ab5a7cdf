/*
 * Describes one video channel to its users: its name, device name and device DID, a live-view
 * caption, the streams used for recording and for live view, burn-in formats for recordings, a PTZ
 * controller and a button layout.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.ivr.IvrChannelConfigDto;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;
import com.albenex.pss.ivr.recorder.BurninFormat;

public interface LocalVideoChannel {
    String getName();
    String getDeviceName();
    String getDeviceDid();
    String getLiveViewCaption();
    
    AvStream getRecordVideo();
    AvStream getRecordAudio();
    BurninFormat getRecordBurninFormat();
    BurninFormat getRecordJsonBurninFormat();
    
    LiveViewAvStream getLiveViewVideo();
    LiveViewAvStream getLiveViewAudio();
    
    LocalPtzController getPtzController();
    
    IvrChannelConfigDto.ButtonLayout getButtonLayout();
}
