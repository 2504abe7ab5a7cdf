package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaResourceDto;
import com.albenex.pss.mediaserver.VideoSourceBuilder;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * One batch of media resources in a media group: each thumbnail or playback is registered with
 * the media resource store under the media session of the {@link MediaSource}, and the client is
 * given its URL on the media servlet:
 * /media/&lt;session number&gt;/&lt;secret or "ck"&gt;/&lt;resource name&gt;, to which the
 * client adds the resource form (thumbnail, web-mp4 ...). With cookie security the secret is not
 * put in the URL ("ck": the media cookie carries it), and the batch sets up the media cookie
 * once, through its cookie target, when it registers its first resource.
 * <p>
 * A clip over several files is registered as one resource per file
 * part, and the playback URL given is that of the first part; the watermark of playback is left
 * to the media server settings (no watermark info is returned).
 */
public class MediaGroupBatchImpl implements MediaGroupBatch {

    /** When true the media session secret travels in a cookie, not in the URL. */
    public static volatile boolean USE_COOKIE_SECURITY = true;

    private static final AtomicLong RESOURCE_NUMBERS = new AtomicLong();
    private static final AtomicLong ANNOTATION_IDS = new AtomicLong();

    /** A thumbnail served by the media server. */
    public static class MediaThumbnailAdto extends ThumbnailAdto {
        /** the media URL of the thumbnail resource; the client adds the form */
        public String url;
        /** offset into the clip of the thumbnail, in seconds */
        public double offset;
        /** true when the client asks for a gallery of thumbnails across the clip */
        public boolean gallery;
    }

    private final MediaSource source;
    private final PssVisit visit;
    private final String mgroupId;
    private final boolean forPlayback;
    private final MediaGroupBatchCookieDirectiveTarget cookieTarget;
    private boolean cookieSetUp;

    public MediaGroupBatchImpl(MediaSource source, PssVisit visit, String mgroupId, boolean forPlayback,
                               MediaGroupBatchCookieDirectiveTarget cookieTarget) {
        this.source = source;
        this.visit = visit;
        this.mgroupId = mgroupId;
        this.forPlayback = forPlayback;
        this.cookieTarget = cookieTarget;
    }

    /** The streams of a multi-stream asset, for the player's stream choice; null for a plain file. */
    public static PlayRecordingAdto.PlayAssetInfo buildPlayAssetInfo(AssetInfo assetInfo) {
        if (assetInfo == null) {
            return null;
        }
        PlayRecordingAdto.PlayAssetInfo info = new PlayRecordingAdto.PlayAssetInfo();
        info.videoStreams = new ArrayList<>();
        info.audioStreams = new ArrayList<>();
        if (assetInfo.videoStreams != null) {
            for (int i = 0; i < assetInfo.videoStreams.size(); i++) {
                info.videoStreams.add(new PlayRecordingAdto.PlayAssetStreamInfo(assetInfo.videoStreams.get(i).label, Integer.toString(i), null));
            }
        }
        if (assetInfo.audioStreams != null) {
            for (int i = 0; i < assetInfo.audioStreams.size(); i++) {
                String key = assetInfo.audioStreams.get(i).key;
                info.audioStreams.add(new PlayRecordingAdto.PlayAssetStreamInfo(assetInfo.audioStreams.get(i).label,
                        key != null ? key : Integer.toString(i), null));
            }
        }
        return info;
    }

    private String newResourceName() {
        return "r" + RESOURCE_NUMBERS.incrementAndGet();
    }

    private String urlOf(String resourceName) {
        String secret = USE_COOKIE_SECURITY ? MediaSource.SESSION_ID_COOKIE : source.getSessionId().secret;
        return "/media/" + source.getSessionId().number + "/" + secret + "/" + resourceName;
    }

    /** Builds the resource of one file part of the clip; null when the file cannot be played. */
    private MediaResourceDto createResource(VideoFileClipBuffer buffer, VideoFileClipBuffer.ClipBufferFile part, boolean allowPlay) {
        VideoFile vf = part.getVideoFile();
        MediaResourceDto dto = new MediaResourceDto();
        dto.name = newResourceName();
        dto.allowPlay = allowPlay;
        dto.origin = visit != null ? visit.getOrigin() : null;
        dto.downloadFileName = vf.getName();
        if (!buffer.isUnredacted() && buffer.getAnnotationConfigString() != null) {
            dto.annotation = buffer.getAnnotationConfigString();
        }
        try {
            dto.playback = new VideoSourceBuilder(vf, part.getStartOffset(), part.getDuration(), buffer.getVideoStreamIndex(),
                    buffer.getAudioStreamIndex(), VideoSourceBuilder.unsafeLogicAccess(source.logic), null, null).toDto();
        } catch (VideoSourceBuilder.PlaybackMetadataCreateException e) {
            return null;
        }
        return dto;
    }

    private void register(MediaResourceDto dto) {
        source.logic.getMediaResourceStore().put(source.getSessionId(), mgroupId, dto);
        if (!cookieSetUp && cookieTarget != null) {
            cookieTarget.setupMediaCookie(source, null);
        }
        cookieSetUp = true;
    }

    @Override
    public ThumbnailAdto getThumbnail(VideoFileClipBuffer buffer, ThumbnailMode mode, double defaultOffset, Double requestedOffset) {
        if (mode == null || mode == ThumbnailMode.NONE) {
            return null;
        }
        List<VideoFileClipBuffer.ClipBufferFile> parts = buffer.getClipFiles();
        if (parts.isEmpty() || !buffer.isAvailable()) {
            return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.fromMediaType(buffer.getMediaType(), false), null);
        }
        MediaResourceDto dto = createResource(buffer, parts.get(0), forPlayback);
        if (dto == null) {
            return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.ERROR, null);
        }
        double offset = requestedOffset != null ? requestedOffset : defaultOffset;
        dto.thumbnailOffset = offset;
        register(dto);
        MediaThumbnailAdto thumbnail = new MediaThumbnailAdto();
        thumbnail.expressionType = ThumbnailAdto.ThumbnailExpressionType.fromMediaType(buffer.getMediaType(), true);
        thumbnail.url = urlOf(dto.name);
        thumbnail.offset = offset;
        thumbnail.gallery = mode == ThumbnailMode.GALLERY;
        return thumbnail;
    }

    @Override
    public PlayRecordingAdto getPlayResource(PlayableClip clip) {
        VideoFileClipBuffer buffer = clip.getBuffer();
        List<VideoFileClipBuffer.ClipBufferFile> parts = buffer.getClipFiles();
        List<PlayRecordingAdto.PlayRecordingVideoAdto> videos = new ArrayList<>();
        if (parts.isEmpty()) {
            return new PlayRecordingAdto(null, videos, 0, buffer.getClipStart(), buffer.getClipEnd(), 0, true, null, null, null);
        }
        VideoFile first = parts.get(0).getVideoFile();
        PlayRecordingAdto.PlayAssetInfo assetInfo = first.isMultiFile() ? buildPlayAssetInfo(first.getParsedAssetInfo()) : null;
        for (VideoFileClipBuffer.ClipBufferFile part : parts) {
            VideoFile vf = part.getVideoFile();
            String serial = vf.getDevice() != null ? vf.getDevice().getSerialNumber() : null;
            videos.add(new PlayRecordingAdto.PlayRecordingVideoAdto(part.getOffsetInClip(), part, serial, clip.getPrerecordFileInfo(vf)));
        }
        double initialOffset = 0;
        if (clip.getRequestedStart() != null && buffer.getClipStart() != null) {
            initialOffset = Math.max(0, (clip.getRequestedStart().getTime() - buffer.getClipStart().getTime()) / 1000.0);
        } else if (clip.isUseDefaultPlaybackOffset()) {
            for (VideoFileClipBuffer.ClipBufferFile part : parts) {
                if (!part.getVideoFile().isPreRecording()) {
                    initialOffset = part.getOffsetInClip();
                    break;
                }
            }
        }
        String url = null;
        for (VideoFileClipBuffer.ClipBufferFile part : parts) {
            MediaResourceDto dto = createResource(buffer, part, true);
            if (dto == null) {
                throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("Cannot play " + part.getVideoFile().getUrn()).build());
            }
            register(dto);
            if (url == null) {
                url = urlOf(dto.name);
            }
        }
        return new PlayRecordingAdto(url, videos, initialOffset, buffer.getClipStart(), buffer.getClipEnd(), buffer.getDuration(),
                false, null, assetInfo, null);
    }

    @Override
    public long createAnnotation(String annotationConfig) {
        long id = ANNOTATION_IDS.incrementAndGet();
        Map<String, String> byId = storedAnnotations();
        byId.put(Long.toString(id), annotationConfig);
        registerAnnotations(byId);
        return id;
    }

    @Override
    public void deleteAnnotation(long annotationId) {
        Map<String, String> byId = storedAnnotations();
        if (byId.remove(Long.toString(annotationId)) != null) {
            registerAnnotations(byId);
        }
    }

    private String annotationsResourceName() {
        return "annotations-" + mgroupId;
    }

    /** The annotations of the media group so far (a copy). */
    private Map<String, String> storedAnnotations() {
        MediaResourceDto stored = source.logic.getMediaResourceStore().get(source.getSessionId().number, annotationsResourceName());
        Map<String, String> byId = new HashMap<>();
        if (stored != null && stored.annotations != null) {
            byId.putAll(stored.annotations);
        }
        return byId;
    }

    /** The group's annotations travel in a resource of their own, which the media session loads. */
    private void registerAnnotations(Map<String, String> byId) {
        MediaResourceDto dto = new MediaResourceDto();
        dto.name = annotationsResourceName();
        dto.origin = visit != null ? visit.getOrigin() : null;
        dto.annotations = byId;
        register(dto);
    }

    @Override
    public void close() {
        if (cookieSetUp) {
            source.logic.getMediaResourceStore().touch(source.getSessionId(), new String[] {mgroupId});
        }
    }
}
