/*
 * Holds a channel's values exactly as passed to a constructor and returns them from the
 * LocalVideoChannel getters. The fields are assigned only in the constructors and there are no
 * setters, so the references stay the same after construction. No argument is checked, so any
 * getter can return null.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.ivr.IvrChannelConfigDto;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;
import com.albenex.pss.ivr.recorder.BurninFormat;

public class SimpleLocalVideoChannel implements LocalVideoChannel {
    /**
     * Naming fields; getName, getDeviceName, getDeviceDid and getLiveViewCaption return them
     * unchanged.
     */
    private String name;
    private String deviceName;
    private String deviceDid;
    private String liveViewCaption;

    private AvStream recordVideo; 
    private AvStream recordAudio; 
    private LiveViewAvStream liveViewVideo;
    private LiveViewAvStream liveViewAudio;
    private LocalPtzController ptzController;
    private BurninFormat burninFormat;
    private IvrChannelConfigDto.ButtonLayout buttonLayout;
    private BurninFormat jsonBurninFormat;
    
    /**
     * Stores each argument as given. Note the parameter order: buttonLayout comes before
     * jsonBurninFormat, while the interface lists the two burn-in formats together.
     */
    public SimpleLocalVideoChannel(String name,
            String deviceName,
            String deviceDid,
            String liveViewCaption,
            AvStream recordVideo,
            AvStream recordAudio,
            LiveViewAvStream liveViewVideo,
            LiveViewAvStream liveViewAudio,
            LocalPtzController ptzController,
            BurninFormat burninFormat,
            IvrChannelConfigDto.ButtonLayout buttonLayout,
            BurninFormat jsonBurninFormat)
    {
        this.name = name;
        this.deviceName = deviceName;
        this.deviceDid = deviceDid;
        this.liveViewCaption = liveViewCaption;
        this.recordVideo = recordVideo;
        this.recordAudio = recordAudio;
        this.liveViewVideo = liveViewVideo;
        this.liveViewAudio = liveViewAudio;
        this.ptzController = ptzController;
        this.burninFormat = burninFormat;
        this.buttonLayout = buttonLayout;
        this.jsonBurninFormat = jsonBurninFormat;
    }

    /** A channel that is only recorded: no live view caption or streams, PTZ, button layout or JSON burn-in. */
    public SimpleLocalVideoChannel(String name, String deviceName, String deviceDid, AvStream recordVideo, AvStream recordAudio, BurninFormat burninFormat)
    {
        // The six-argument form leaves the live-view caption, streams, PTZ controller, button
        // layout and JSON burn-in null, so their getters return null.
        this(name, deviceName, deviceDid, null, recordVideo, recordAudio, null, null, null, burninFormat, null, null);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDeviceName()
    {
        return deviceName;
    }

    @Override
    public String getLiveViewCaption()
    {
        return liveViewCaption;
    }

    @Override
    public String getDeviceDid()
    {
        return deviceDid;
    }

    @Override
    public AvStream getRecordVideo()
    {
        return recordVideo;
    }

    @Override
    public AvStream getRecordAudio()
    {
        return recordAudio;
    }

    @Override
    public LiveViewAvStream getLiveViewVideo()
    {
        return liveViewVideo;
    }

    @Override
    public LiveViewAvStream getLiveViewAudio()
    {
        return liveViewAudio;
    }

    @Override
    public LocalPtzController getPtzController()
    {
        return ptzController;
    }

    /**
     * burninFormat backs this getter, while jsonBurninFormat backs getRecordJsonBurninFormat.
     */
    @Override
    public BurninFormat getRecordBurninFormat()
    {
        return burninFormat;
    }

    @Override
    public BurninFormat getRecordJsonBurninFormat()
    {
        return jsonBurninFormat;
    }

    @Override
    public IvrChannelConfigDto.ButtonLayout getButtonLayout()
    {
        return buttonLayout;
    }
    
    

}
