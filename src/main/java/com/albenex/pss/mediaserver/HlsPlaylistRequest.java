/*
 * Builds an HLS playlist from the same periods and segment queries as the DASH manifest. execute
 * reuses DashManifestRequest.readPeriods, so errors and the fallback for empty periods are handled
 * there. It then builds either the main playlist or a video or audio media playlist, depending on
 * playlistType, and sends it with DashManifestRequest.send. The media playlists point at the DASH
 * segment forms with identical queries, so both protocols fetch the same segments.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.util.List;

/**
 * Answers an HLS playlist for a source: the main playlist naming the video and audio playlists,
 * or the media playlist of one of them, whose fragmented MP4 segments are the DASH segments of
 * the same resource (gaps become blank video segments after a discontinuity).
 */
public class HlsPlaylistRequest {

    private final ContextResultHolder contextResult;
    private final HttpServletResponse response;
    private final RandomAccessVideoSource source;
    private final MediaRequestAnnotationProvider annotations;
    private final MediaRequestQueryParams qp;
    private final boolean headOnly;
    private final HlsPlaylistType playlistType;

    public HlsPlaylistRequest(ContextResultHolder contextResult, HttpServletResponse response, RandomAccessVideoSource source,
            MediaRequestAnnotationProvider annotations, MediaRequestQueryParams qp, boolean headOnly, HlsPlaylistType playlistType) {
        this.contextResult = contextResult;
        this.response = response;
        this.source = source;
        this.annotations = annotations;
        this.qp = qp;
        this.headOnly = headOnly;
        this.playlistType = playlistType;
    }

    public void execute() {
        DashManifestRequest.readPeriods(source, contextResult, response, (meta, periods) -> {
            final String body;
            switch (playlistType) {
                case MAIN:
                    body = buildMainPlaylist(meta);
                    break;
                case AUDIO:
                    body = buildMediaPlaylist(periods, false);
                    break;
                // VIDEO falls to this default and gets the video media playlist.
                default:
                    body = buildMediaPlaylist(periods, true);
                    break;
            }
            DashManifestRequest.send(contextResult, response, "application/vnd.apple.mpegurl", body, headOnly);
        });
    }

    /**
     * Uses the same query as the DASH init URLs, so the main playlist passes the request's
     * quality, size, clip and pad values on to the media playlists.
     */
    private String query() {
        return "?" + DashManifestRequest.initQuery(qp);
    }

    /**
     * Audio is declared as a rendition group that the video stream names. A source with only audio
     * lists the audio playlist as its one stream, and a source with neither gets only the header
     * lines.
     */
    private String buildMainPlaylist(VideoSourceMetadata meta) {
        final StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        final String q = query();
        if (meta.audio != null) {
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"")
                    .append(MediaResourceForm.HLS_AUDIO_PLAYLIST.getUrlName()).append(q).append("\"\n");
        }
        if (meta.video != null) {
            // The advertised RESOLUTION is the display size limited by qp.maxDimension.
            final Dimension size = DashManifestRequest.displaySize(meta.video, annotations, qp.maxDimension);
            // BANDWIDTH 2128000 equals the DASH manifest's video 2000000 plus audio 128000, and
            // the codec strings match those in the manifest.
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=2128000,CODECS=\"avc1.64001f")
                    .append(meta.audio != null ? ",mp4a.40.2\",AUDIO=\"audio\"" : "\"")
                    .append(",RESOLUTION=").append(size.width).append('x').append(size.height).append('\n')
                    .append(MediaResourceForm.HLS_VIDEO_PLAYLIST.getUrlName()).append(q).append('\n');
        } else if (meta.audio != null) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"\n")
                    .append(MediaResourceForm.HLS_AUDIO_PLAYLIST.getUrlName()).append(q).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes one EXTINF entry per segment, with the same lengths and queries as the DASH
     * SegmentList. The header is assembled after the body because TARGETDURATION depends on the
     * longest segment.
     */
    private String buildMediaPlaylist(List<DashManifestRequest.Period> periods, boolean video) {
        final StringBuilder body = new StringBuilder();
        double longest = 0;
        boolean first = true;
        String lastMap = null;
        for (DashManifestRequest.Period period : periods) {
            if (!video && period.type != PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH) {
                // audio is only in the stretches that have it
                continue;
            }
            final String map;
            final String media;
            if (period.isBlank()) {
                map = MediaResourceForm.DASH_BLANK_SEGMENT_INIT_VIDEO.getUrlName();
                media = MediaResourceForm.DASH_BLANK_SEGMENT_VIDEO.getUrlName() + "?";
            } else {
                final MediaResourceForm initForm = video ? MediaResourceForm.DASH_SEGMENT_INIT_VIDEO : MediaResourceForm.DASH_SEGMENT_INIT_AUDIO;
                map = initForm.getUrlName() + "?" + DashManifestRequest.initQuery(qp);
                media = (video ? MediaResourceForm.DASH_SEGMENT_VIDEO : MediaResourceForm.DASH_SEGMENT_AUDIO).getUrlName() + "?";
            }
            // Every period that is written after the first gets a discontinuity before it, whether
            // it is blank or not. Skipped audio periods leave no entry at all.
            if (!first) {
                body.append("#EXT-X-DISCONTINUITY\n");
            }
            // EXT-X-MAP is written only when the init URL changes. For example, a media period
            // followed by a blank one and a media one again writes it three times, while two media
            // periods in a row share one.
            if (!map.equals(lastMap)) {
                body.append("#EXT-X-MAP:URI=\"").append(map).append("\"\n");
                lastMap = map;
            }
            first = false;
            for (int i = 0; i < period.segmentCount(); i++) {
                final double d = period.segmentDuration(i);
                longest = Math.max(longest, d);
                body.append("#EXTINF:").append(DashManifestRequest.fmt(d)).append(",\n")
                        .append(media).append(DashManifestRequest.segmentQuery(qp, period, i)).append('\n');
            }
        }
        // Target duration is the longest segment rounded up, and at least 1. With full 4 s
        // segments it is 4, and for a source of only 0.5 s it is 1. Media sequence numbers start
        // at 0, and ENDLIST marks the list as finished.
        return "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n#EXT-X-TARGETDURATION:"
                + (int) Math.ceil(Math.max(longest, 1)) + "\n#EXT-X-MEDIA-SEQUENCE:0\n" + body + "#EXT-X-ENDLIST\n";
    }
}
