package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the media server needs to know to serve one named resource of a media session: the session
 * secret that requests must prove, how to build the video source, the watermarks and annotations
 * to burn in and the download protection mode. It is plain data so that it can be sent as JSON to
 * grid workers.
 */
public class MediaResourceDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** number of the media session the resource belongs to */
    public int sessionNumber;
    /** secret of that session; requests must carry it */
    public String sessionSecret;
    /** name of the resource in media URLs */
    public String name;
    /** how to build the video source; see VideoSourceBuilder.toDto/fromDto */
    public PlaybackMetadataDto playback;
    /** watermarks to burn in, or null for none */
    public WatermarkInfo watermarkInfo;
    /** annotation (AnnotationConfig JSON) fixed on the resource, or null */
    public String annotation;
    /** further annotations (AnnotationConfig JSON) requests may name by id */
    public Map<String, String> annotations;
    /** format of the synthetic burn-in text, or null */
    public String syntheticBurninFormat;
    /** origin of the API visit that made the session, allowed on cross-origin responses */
    public String origin;
    /** file name offered for downloads, or null for the form's default */
    public String downloadFileName;
    /** whether the resource may be played and downloaded, not only shown as thumbnails */
    public boolean allowPlay;
    /** time of the resource's thumbnail in seconds, or null for the default */
    public Double thumbnailOffset;
    /** how strictly browser playback requests are checked */
    public VideoDownloaderProtection videoDownloaderProtection = VideoDownloaderProtection.DEFAULT;

    /**
     * The serialisable description of a VideoSourceBuilder; file references are FileStoreNode refs.
     */
    public static class PlaybackMetadataDto implements Serializable {
        private static final long serialVersionUID = 1L;

        public PssFileType fileType;
        public String fileRef;
        public double startOffset;
        public double duration;
        public VideoSourceExternalMetadata extMeta;
        public String videoDirRef;
        public String audioDirRef;
        public String vttFileRef;
        public String vttJsonFormat;
        public String targetAudioStreamLabel;
        public int targetAudioStreamIndex;
        public List<SubtitleSpliceInfo.Dto> subtitleSpliceInfos;
    }

    /**
     * The watermarks of a played resource, whether the viewer may switch them off and the context
     * their text is filled from.
     */
    public static class WatermarkInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<Watermark> watermarks;
        public boolean optional;
        public WatermarkContext watermarkContext;

        public WatermarkInfo() {
        }

        public WatermarkInfo(List<Watermark> watermarks, boolean optional, WatermarkContext watermarkContext) {
            this.watermarks = watermarks;
            this.optional = optional;
            this.watermarkContext = watermarkContext;
        }
    }

    @Override
    public String toString() {
        return "MediaResourceDto{" + sessionNumber + "/" + name + "}";
    }
}
