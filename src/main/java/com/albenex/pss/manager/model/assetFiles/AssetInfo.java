package com.albenex.pss.manager.model.assetFiles;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * What a recording stored as asset files contains, as kept in JSON on the video file: the device
 * type that made it, its video and audio streams, whether the audio lies in the video streams'
 * folder, and for a derived recording the video stream of the source it was made from.
 */
public class AssetInfo {
    public AuditDeviceType deviceType;
    public List<AssetVideoStream> videoStreams;
    public List<AssetAudioStream> audioStreams;
    public boolean audioInStreamDir;
    public int sourceVideoStreamIndex;

    /**
     * The asset info in the JSON text; null for empty text.
     *
     * @throws JsonParseException if the text is not valid asset info
     */
    public static AssetInfo parse(String json) {
        return StringUtil.isEmpty(json) ? null : new Gson().fromJson(json, AssetInfo.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The device type that made the recording; UNKNOWN when not recorded.
     */
    public AuditDeviceType getDeviceType() {
        return deviceType == null ? AuditDeviceType.UNKNOWN : deviceType;
    }

    /**
     * The video stream at the index; null if there is none.
     */
    public AssetVideoStream getVideoStream(int index) {
        return (videoStreams == null || index < 0 || index >= videoStreams.size()) ? null : videoStreams.get(index);
    }

    /**
     * The start offset of the video stream at the index in milliseconds; 0 if there is no such stream.
     */
    public long getVideoStreamStartOffset(int index) {
        AssetVideoStream stream = getVideoStream(index);
        return stream == null ? 0 : stream.startOffset;
    }
}
