package com.albenex.pss.manager.webserver.api.genetec;

import java.util.LinkedHashMap;
import java.util.Map;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;

/**
 * Server-side end of the link to a third-party video management system (the VMS reads live streams
 * of the RTSP server through {@link GenetecResource}). Created by the logic once encryption is up,
 * handed to the web resources as a Spring bean and shut down when the logic quits.
 * <p>
 * The gateway only describes the RTSP output as plain key=value properties, with the codec names
 * on {@link Settings.RtspVideoCodec}/{@link Settings.RtspAudioCodec} and the timestamp format and
 * the "#error.param=501" markers of {@link GenetecUtils}, and refuses work after shutdown.
 */
public class GenetecGateway {

    private final Logic logic;
    private volatile boolean running = true;

    private GenetecGateway(Logic logic) {
        this.logic = logic;
    }

    public static GenetecGateway create(Logic logic) {
        return new GenetecGateway(logic);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The RTSP output as the VMS sees it: whether it is on, its port and the codec names, in a
     * stable order. Empty once the gateway is shut down.
     */
    public Map<String, String> describeStreaming() {
        Map<String, String> result = new LinkedHashMap<>();
        if (!running) {
            return result;
        }
        Settings settings = logic.getSettings().get();
        result.put("timestamp", GenetecUtils.getTimestamp());
        result.put("rtsp.enabled", Boolean.toString(settings.isRtspServerEnabled()));
        result.put("rtsp.port", Integer.toString(settings.getRtspServerPort()));
        Settings.RtspVideoCodec video = settings.getRtspVideoCodec();
        result.put("video.codec", video == null ? GenetecUtils.unsupported("video.codec") : video.getGenetecCodecName());
        Settings.RtspAudioCodec audio = settings.getRtspAudioCodec();
        String audioName = audio == null ? null : audio.getGenetecCodecName();
        result.put("audio.codec", audioName == null ? GenetecUtils.unsupported("audio.codec") : audioName);
        return result;
    }

    public void shutdown() {
        running = false;
    }
}
