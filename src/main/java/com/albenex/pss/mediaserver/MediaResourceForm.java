package com.albenex.pss.mediaserver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The forms in which the media server can serve a resource; the last element of a media URL
 * names the form. The URL name is the constant's name in lower case with '-' for '_' (read back
 * by {@link #fromUrlName}).
 */
public enum MediaResourceForm {
    PLAY_AUDIO(Kind.PLAYBACK),
    PLAY_AUDIO_WAV(Kind.DOWNLOAD),
    WEB_MP4(Kind.PLAYBACK),
    WEB_FMP4(Kind.PLAYBACK),
    DOWNLOAD_MP4(Kind.DOWNLOAD),
    DOWNLOAD_MP4_MP3(Kind.DOWNLOAD),
    DOWNLOAD_MP4_SIZE(Kind.OTHER),
    PLAY_VIDEO_JPEG(Kind.PLAYBACK),
    PLAY_VIDEO_H264(Kind.PLAYBACK),
    THUMBNAIL(Kind.THUMBNAIL),
    FREEZE_FRAME(Kind.DOWNLOAD),
    DASH_MANIFEST(Kind.PLAYBACK),
    DASH_SEGMENT_AUDIO(Kind.PLAYBACK),
    DASH_SEGMENT_VIDEO(Kind.PLAYBACK),
    DASH_SEGMENT_INIT_VIDEO(Kind.PLAYBACK),
    DASH_SEGMENT_INIT_AUDIO(Kind.PLAYBACK),
    DASH_BLANK_SEGMENT_INIT_VIDEO(Kind.PLAYBACK),
    DASH_BLANK_SEGMENT_VIDEO(Kind.PLAYBACK),
    DASH_VIDEO_PASSTHRU_SEGMENT(Kind.PLAYBACK),
    DASH_AUDIO_PASSTHRU_SEGMENT(Kind.PLAYBACK),
    HLS_MAIN_PLAYLIST(Kind.PLAYBACK),
    HLS_VIDEO_PLAYLIST(Kind.PLAYBACK),
    HLS_AUDIO_PLAYLIST(Kind.PLAYBACK),
    VIDEO_FRAME_TIMES(Kind.OTHER),
    STATS(Kind.OTHER),
    METADATA(Kind.OTHER),
    PLAYER_METADATA(Kind.OTHER),
    FAIL_ANALYSIS(Kind.OTHER);

    /**
     * What a form is used for: watching in the client, downloading, thumbnails, or the rest
     * (sizes, statistics, metadata).
     */
    public enum Kind {
        PLAYBACK,
        DOWNLOAD,
        THUMBNAIL,
        OTHER
    }

    private static final Map<String, MediaResourceForm> BY_URL_NAME = new HashMap<>();

    static {
        for (MediaResourceForm form : values()) {
            BY_URL_NAME.put(form.getUrlName(), form);
        }
    }

    private final Kind kind;

    MediaResourceForm(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * The name of the form in media URLs.
     */
    public String getUrlName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * @return the form with the URL name, or null when there is none
     */
    public static MediaResourceForm fromUrlName(String urlName) {
        return urlName == null ? null : BY_URL_NAME.get(urlName);
    }

    /**
     * An optional watermark may be switched off only while watching; downloads, frame grabs and
     * thumbnails always carry it.
     */
    public boolean allowWatermarkSuppression() {
        return kind == Kind.PLAYBACK;
    }

    public boolean isHlsPlaylist() {
        return this == HLS_MAIN_PLAYLIST || this == HLS_VIDEO_PLAYLIST || this == HLS_AUDIO_PLAYLIST;
    }

    /**
     * @return the playlist type of an HLS playlist form, null for other forms
     */
    public HlsPlaylistType toHlsPlaylistType() {
        switch (this) {
            case HLS_MAIN_PLAYLIST:
                return HlsPlaylistType.MAIN;
            case HLS_VIDEO_PLAYLIST:
                return HlsPlaylistType.VIDEO;
            case HLS_AUDIO_PLAYLIST:
                return HlsPlaylistType.AUDIO;
            default:
                return null;
        }
    }
}
