package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

import java.util.List;

/**
 * Web API JSON for the RTSP server settings with its outputs. The password is never sent out: a
 * blank password in a save keeps the stored one.
 */
public class RtspSettingsAdto extends BaseSettingsAdto {

    public boolean rtspServerEnabled;
    public Settings.RtspAuthMode rtspAuthMode;
    public String rtspServerUser;
    public String rtspServerPass;
    public Settings.RtspVideoCodec rtspVideoCodec;
    public Settings.RtspAudioCodec rtspAudioCodec;
    public Settings.RtspMultiDeviceMode rtspMultiDeviceMode;
    public int rtspServerPort;
    public boolean rtspHistoricFootage;
    public boolean rtspAutoChannelAssignmentEnabled;
    public boolean rtspBackChannelAudioEnabled;
    public Settings.RtspAudioCodec rtspBackChannelAudioCodec;
    public List<RtspOutputAdto> rtspOutputs;
    public List<RtspOutputIpAdto> rtspOutputIps;
    /** Port of the ONVIF service, for the client to show next to the RTSP port. */
    public int onvifPort;

    public RtspSettingsAdto() {
    }

    public RtspSettingsAdto(Settings settings, boolean readOnly, List<RtspOutputAdto> outputs, List<RtspOutputIpAdto> outputIps, int onvifPort) {
        super(settings, readOnly);
        this.rtspServerEnabled = settings.isRtspServerEnabled();
        this.rtspAuthMode = settings.getRtspAuthMode();
        this.rtspServerUser = settings.getRtspServerUser();
        this.rtspVideoCodec = settings.getRtspVideoCodec();
        this.rtspAudioCodec = settings.getRtspAudioCodec();
        this.rtspMultiDeviceMode = settings.getRtspMultiDeviceMode();
        this.rtspServerPort = settings.getRtspServerPort();
        this.rtspHistoricFootage = settings.getRtspHistoricFootage();
        this.rtspAutoChannelAssignmentEnabled = settings.isRtspAutoChannelAssignmentEnabled();
        this.rtspBackChannelAudioEnabled = settings.isRtspBackChannelAudioEnabled();
        this.rtspBackChannelAudioCodec = settings.getRtspBackChannelAudioCodec();
        this.rtspOutputs = outputs;
        this.rtspOutputIps = outputIps;
        this.onvifPort = onvifPort;
    }
}
