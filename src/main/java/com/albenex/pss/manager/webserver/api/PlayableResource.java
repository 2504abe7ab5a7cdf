/*
 * Serves playback and related requests for one clip: subclasses supply the saved clip and how to
 * extend it through getPlaybackClipInfo, and createPlayableClip turns that into a checked
 * PlayableClip. Play, thumbnail, bookmark, fetch, location and enable-playback requests start from
 * that clip, while download and view read the saved clip's start video directly. Results go out
 * through media group batches, streamed file outputs or feed subscriptions, and most requests
 * write audit entries. The sub-resource locators wrap this object and share its AuditLogger, and
 * each thumbnail subscription keeps its last sent event under its own monitor.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.httpresource.DirectoryStreamingZipOutput;
import com.albenex.pss.manager.httpresource.StreamingFileOutput;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.videos.VideoFilePlaybackManager;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FootageFetchException;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateAvailableVideoSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.ScreenshotRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailUpdateEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.watermark.WatermarkContext;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonSyntaxException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * Abstract base class for API resources used to play back video and to
 * access related resources (such as annotations and thumbnails).
 */
public abstract class PlayableResource extends PssSubResource {
    /**
     * Static because the static stream helper and the static nested subscription class log through
     * it as well.
     */
    private static final Log LOG = Log.makeLog();

    /** Time margin used when retrieving GPS fixes for a clip */
    public static final long GPS_ENTRIES_MARGIN = 30 * 1000L;

    /** Actions that could be performed on a PlayableResource */
    public enum PlayAction {
        /**
         * Passed both to getPlaybackClipInfo and to createPlayableClip, where PLAY sets the clip's
         * play flag and THUMBNAIL or THUMBNAIL_SUBSCRIBE set its thumbnail flag.
         */
        PLAY, FETCH, THUMBNAIL, THUMBNAIL_SUBSCRIBE, GET_LOCATIONS,
        VIEW, DOWNLOAD, ENABLE_PLAYBACK;

        /** Returns true if this action requires one or more available videos in buffer */
        public boolean requiresPlayableVideos() {
            // createPlayableClip passes this result to the PRERECORD and FULL extension calls, so
            // only these three actions ask for extension that needs playable videos.
            return this==PLAY
                    || this==THUMBNAIL
                    || this==THUMBNAIL_SUBSCRIBE;
        }
        
    }

    /** Extension mode for clip */
    protected enum ExtendMode {
        /**
         * Any mode other than NONE first swaps the saved buffer's files for the unjoined files of
         * the same recording. After that, PRERECORD extends back to the pre-recording, FULL
         * extends as far as possible, and CLIP cuts the clip to newStartTime and newEndTime.
         */
        NONE, PRERECORD, FULL, CLIP;
    }

    /** Clip info to be used for playback, to be transformed for actual use */
    protected static class PlaybackClipInfo {
        /** Base clip */
        public VideoFileClipBuffer savedClip;

        /** How to extend the clip */
        public ExtendMode extendMode = ExtendMode.NONE;

        /** New clip start (for mode=CLIP) */
        public Date newStartTime;

        /** New clip end (for mode=CLIP) */
        public Date newEndTime;

        /** New scope of files to search for extended clip (null = unrestricted) */
        public List<Long> newFileIds;

        /** Require "add to clip" permission */
        public boolean requireAddToClipPermission;

        /** Parent incident id */
        public Long parentIncidentId;

        /** Whether the watermark is optional */
        public boolean watermarkOptional;
    }

    /** Gets clip info to be used for playback to be constructed */
    protected abstract PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean fullRecording, Integer maxCams, Integer maxLength);

    /** Performs the appropriate permission check */
    protected abstract boolean checkSnapshotPermission(VideoFile file, double offset, boolean updateChanCookie, boolean returnFalseInsteadOfError);

    /** Audit logging **/
    protected final AuditLogger auditLogger;

    /**
     * Instantiate the resource in the given context
     */
    protected PlayableResource(PssResourceContext context, AuditLogger auditLogger) {
        super(context);
        // Shared with every sub-resource the locators below create; within this class only
        // fileView calls it directly, the other audits go through the logic's audit component.
        this.auditLogger = auditLogger;
    }

    /**
     * Sub-resource locator that returns this object when it is already extended, so a repeated
     * "extend" segment does not stack wrappers; enablePlayback also calls it directly.
     */
    @Path("extend")
    @HideInWadl
    @Hidden
    public ExtendedPlayableResource getExtended() {
        if (this instanceof ExtendedPlayableResource epr) {
            return epr;
        } else {
            return new ExtendedPlayableResource(this, auditLogger);
        }
    }

    /**
     * Same pattern as getExtended: an already unredacted resource returns itself rather than being
     * wrapped a second time.
     */
    @Path("unredact")
    @HideInWadl
    @Hidden
    public UnredactedPlayableResource getUnredacted() {
        if (this instanceof UnredactedPlayableResource upr) {
            return upr;
        } else {
            return new UnredactedPlayableResource(this, auditLogger);
        }
    }

    /**
     * The path pattern accepts only digits for both times, which become epoch milliseconds through
     * new Date(long); videoIds is a comma-separated list of ids.
     */
    @Path("edit/{startTime:\\d+}/{endTime:\\d+}/{videoIds}")
    @HideInWadl
    @Hidden
    public EditedClipResource newIncidentClipExact(@PathParam("startTime") long startTime, @PathParam("endTime") long endTime, @PathParam("videoIds") String videoIdsStr) {
        if (videoIdsStr == null) {
            return null;
        }

        // For example "12,34" gives [12, 34], and "12,x" fails with a bad request naming "x".
        // "12,,34" also fails, because the empty middle part does not parse, while a trailing
        // comma in "12," is dropped by split and gives [12].
        List<Long> videoIds = Arrays.stream(videoIdsStr.split(",")).map(str -> {
            try {
                return Long.parseLong(str);
            }
            catch (NumberFormatException e) {
                throw badRequest("Invalid video id " + str);
            }
        }).toList();

        return new EditedClipResource(this, auditLogger, new Date(startTime), new Date(endTime), videoIds);
    }

    /**
     * The stream index is limited to digits by the path pattern and is passed to the wrapper
     * unchanged.
     */
    @Path("vstream/{stream:\\d+}/")
    @HideInWadl
    @Hidden
    public VideoStreamResource getVideoStream(@PathParam("stream") int stream) {
        return new VideoStreamResource(this, auditLogger, stream);
    }

    @Path("astream/{stream:\\d+}/")
    @HideInWadl
    @Hidden
    public AudioStreamResource getAudioStream(@PathParam("stream") int stream) {
        return new AudioStreamResource(this, auditLogger, stream);
    }

    /**
     * Request body for play; mgroupid picks the media group whose batch produces the play
     * resource.
     */
    public static class PlayDataAdto {
        public String mgroupid;
    }

    @POST
    @Path("play")
    @HideInWadl
    @Hidden
    @PssPermissionRequired(anon=true)
    public PlayRecordingAdto startPlay(PlayDataAdto data) {
        // Checked before the clip is built, so a request without mgroupid does no clip work.
        if (data == null || data.mgroupid == null) {
            throw badRequest("No data/mgroupid");
        }

        // Builds the clip with unredact false; permission, extension and status checks all happen
        // inside createPlayableClip.
        PlayableClip clip = createPlayableClip(PlayAction.PLAY, false);
        if (!clip.canPlay()) {
            // Expunged footage has its own message key, and every other refusal reason is passed
            // as its enum name to the general message.
            if (clip.getCantPlayReason() == PlayableClip.PlayPermission.EXPUNGED) {
                throw new PssWebApplicationException("cannotPlayErrorExpunged");
            }
            else {
                throw new PssWebApplicationException("cannotPlayErrorGeneral", clip.getCantPlayReason().name());
            }
        }

        Logic logic = getLogic();
        WatermarkSettings watermarkSettings = logic.getSettings().getWatermarkSettings();

        // try-with-resources closes the batch on both normal return and exception; the play
        // resource is built while the batch is open.
        try (MediaGroupBatch mediaBatch = getMediaGroup(data.mgroupid).createBatch(true, getResponseMediaCookieTarget())) {
            PlayRecordingAdto result = mediaBatch.getPlayResource(clip);

            if (result.watermarkInfo != null) {
                // The client may turn the watermark off only when the user holds the toggle
                // permission and the clip itself marks the watermark as optional.
                result.watermarkInfo.optional = hasPermission(PssPermission.REDACTOR_PLAYBACK_WATERMARK_TOGGLE)
                    && clip.isWatermarkOptional();
            }

            // The context's signature is written into each audit entry; when watermarking is off,
            // or no watermark info came back, a default context supplies it.
            final WatermarkContext watermarkContext;
            if (watermarkSettings.enabled && result.watermarkInfo != null) {
                watermarkContext = result.watermarkInfo.watermarkContext;
            }
            else {
                watermarkContext = WatermarkContext.createDefault();
            }

            AuditSession auditSession = getAuditSession();
            // One FOOTAGE_PLAY_VIEW entry is written for each video file in the clip part of the
            // buffer, so a clip spanning three files gives three entries.
            for (VideoFile videoFile : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession).withAffectedVideo(videoFile).withAffectedReportJobSignature(watermarkContext.signature),
                    AuditTemplateType.FOOTAGE_PLAY_VIEW);
            }

            // When the clip can extend into the next file, the response carries a ready-made
            // subscription request with that recording's id and index, so the client can ask to be
            // told when the next video becomes available.
            VideoFileFilter vff = clip.getAutoExtendNextFileVideoFilter();
            if (vff != null) {
                CreateAvailableVideoSubscriptionRequestAdto sreq = new CreateAvailableVideoSubscriptionRequestAdto();
                sreq.recordingId = vff.recordingId.toString();
                sreq.index = vff.recordingIndex;

                result.nextVideoSubscriptionRequest = sreq;
            }

            return result;
        }
    }

    @GET
    @Path("file")
    @PssPermissionRequired(anon=true)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Operation(
        summary = "Download the complete video file",
        responses = {
            @ApiResponse(responseCode = "200", description = "Video file data",
                content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "404", description = "This video file does not exist")
        })
    public Response downloadFile(
        @QueryParam("dirs")
        boolean includeDirStructure) {
        // Declared outside the try so both values stay usable after the read-only context is
        // closed.
        final VideoFile videoFile;
        final StreamingOutput file;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Takes the saved clip's start video straight from getPlaybackClipInfo, without
            // building a PlayableClip or extending the clip.
            videoFile = getPlaybackClipInfo(PlayAction.DOWNLOAD, false, null, null).savedClip.getClipStartVideo();
            if (videoFile == null) {
                // A clip with no start video ends in a 404 built by
                // createFailedFileDownloadResponse.
                throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));
            }
            // An original file stored under the same id is streamed in place of the video file
            // itself.
            OriginalFile originalFile = ctxt.db.originalFiles.get(videoFile.getId());
            file = getStreamingOutputForFileSpaceObject(getLogic(), (originalFile == null ? videoFile : originalFile), includeDirStructure);
        }

        // Logged after the context has closed and before the response is returned, so the entry is
        // written whether or not the client reads the whole stream.
        getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(videoFile),
                AuditTemplateType.FOOTAGE_DOWNLOAD);

        // Directory-stored files are sent as a zip archive, so the download name gets the suffix
        // "zip" in place of the original one.
        String downloadName = videoFile.isStoredAsDirectory() ? FileUtil.changeFileSuffix(videoFile.getOriginalName(), "zip") : videoFile.getOriginalName();
        // The file output is wrapped in the download logic's hashing stream, which also receives
        // the HTTP response.
        return createFileDownloadResponse(
                getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), file),
                downloadName, null);
    }

    @GET
    @Path("fileview")
    @PssPermissionRequired(anon=true)
    @Produces(MediaType.WILDCARD)
    @Hidden
    public Response fileView() {
        final VideoFile videoFile;
        // Uses the VIEW action and, unlike downloadFile, opens no read-only context, skips the
        // original-file lookup and never includes directory structure.
        videoFile = getPlaybackClipInfo(PlayAction.VIEW, false, null, null).savedClip.getClipStartVideo();
        if (videoFile == null) {
           throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        StreamingOutput file = getStreamingOutputForFileSpaceObject(getLogic(), videoFile, false);

        auditLogger.log(
                new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedVideo(videoFile),
                AuditTemplateType.FOOTAGE_VIEW);

        // The content type is looked up from the extension of the video file's name.
        return Response
                .ok()
                .type(InitSettings.SupportedMimeTypes.getMimeTypeByExtension(videoFile.getName()))
                .entity(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), file))
                .build();
    }

    /**
     * Static and package-visible; it locks the stored data before building the output, and a lock
     * failure becomes a 404.
     */
    static StreamingOutput getStreamingOutputForFileSpaceObject(Logic logic, FileSpaceObject object, boolean includeDirs) {
        try {
            // The braces after this if form a plain block rather than an else; that block runs
            // only for non-directory objects, because the directory branch returns.
            if (object.isStoredAsDirectory()) {
                LockedFileStoreDir dir = logic.getLockedFileStoreDir(object);
                return new DirectoryStreamingZipOutput(dir, null, includeDirs);
            } {
                LockedFileStoreFile file = logic.getLockedFileStoreFile(object);
                return new StreamingFileOutput(file);
            }
        } catch (FileStoreLockException e) {
            // Only the lock failure is mapped here; the exception is logged and the client sees a
            // plain 404.
            LOG.error(e, "Cannot lock file for download");
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    @GET
    @Path("bookmarks")
    @PssPermissionRequired
    @Hidden
    public List<BookmarkConfig> getClipVideoBookmarks() {
        // Built with the PLAY action, so the bookmarks cover the same files that playback would
        // use.
        PlayableClip clip = createPlayableClip(PlayAction.PLAY, false);
        List<BookmarkConfig> bookmarks = new ArrayList<>();
        for (VideoFile videoFile : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
            // Each file's bookmark JSON is parsed and converted with that file and the default UI
            // bundle, and the results of all files are collected into one list.
            bookmarks.addAll(VideoBookmarkConfig.fromJson(videoFile.getBookmarkConfig()).stream()
                .map(bm -> BookmarkConfig.fromVideoBookmark(bm, videoFile, getDefaultUiBundle()))
                .toList());
        }
        // Sorting happens after collection, so bookmarks from different files end up in one order
        // rather than grouped by file.
        bookmarks.sort(BookmarkConfig.COMPARATOR);
        return bookmarks;
    }

    @POST
    @Path("screenshot")
    @HideInWadl
    @Hidden
    @PssPermissionRequired(anon=true)
    public void screenshot(ScreenshotRequestAdto data) {
        // A missing body is answered with 400 and a plain text message.
        if (data == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Data required").build());
        }
        // A writable context, committed only after the permission check and the audit entry have
        // both run.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            long videoFileId = data.videoId;
            VideoFile file = ctxt.db.videoFiles.get(videoFileId);

            // Asks for an error rather than a false result when permission is missing, and does
            // not update the channel cookie; the boolean result is not used.
            checkSnapshotPermission(file, data.offset, false, false);
            auditVideoScreenshot(file, data.offset);

            ctxt.commit();
        }
    }

    private void auditVideoScreenshot(VideoFile file, double offset) {
        // The offset is in seconds: a start of 10:00:00.000 and an offset of 2.5 give
        // 10:00:02.500, and the cast cuts off anything below a millisecond, so 1.0005 adds 1000
        // ms.
        Date time = file.getStartTimeStamp() != null ? new Date(file.getStartTimeStamp().getTime() + (long)(offset * 1000)) : null;
        AuditEntryBuilder builder = AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(file);
        // Subclasses can add details to the entry before it is logged.
        prepareAuditBuilder(builder);
        if (time != null) {
            // The timed template is used only when the file has a start timestamp; otherwise the
            // entry is written without a time.
            getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_SCREENSHOT_FOR, FormatUtil.getTimestampWithMsFormat().format(time));
        }
        else {
            getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_SCREENSHOT);
        }
    }

    /**
     * Hook for auditVideoScreenshot.
     */
    protected void prepareAuditBuilder(AuditEntryBuilder builder) {
        // Default implementation does nothing
    }

    @GET
    @Path("thumbnail")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public ThumbnailAdto getThumbnail(@QueryParam("mgroupid") String mgroupid) {
        // Refuses with 403 when the built clip does not allow thumbnails.
        PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL, false);
        if (!clip.canThumbnail()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        return getThumbnailFromClip(clip.getBuffer(), mgroupid);
    }

    public static class ThumbnailAdditionalDataAdto {
        public String annotationConfig;
        public String mgroupid;
    }

    @POST
    @Path("thumbnail")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public ThumbnailAdto createThumbnail(ThumbnailAdditionalDataAdto additionalData) {
        if (additionalData == null) {
            throw noData();
        }

        // A non-empty annotation config also decides the unredact argument of createPlayableClip,
        // so replacing annotations builds the clip unredacted.
        boolean replaceAnnotation = StringUtil.isNotEmpty(additionalData.annotationConfig);
        LOG.info("createThumbnail called, replaceAnnotations=" + replaceAnnotation);
        PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL, replaceAnnotation);
        if (!clip.canThumbnail()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (replaceAnnotation) {
            try {
                // Bad JSON becomes a 400, while a config that parses but cannot be applied to the
                // clip becomes a 500.
                AnnotationConfig annotationConfig = AnnotationConfig.parse(additionalData.annotationConfig);
                if (!clip.changeAnnotationConfig(annotationConfig)) {
                    throw new WebApplicationException(Response
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("Failed to change annotation config for thumbnail").build());
                }
            } catch (JsonSyntaxException e) {
                throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Invalid annotation config").build());
            }
        }

        VideoFileClipBuffer buffer = clip.getBuffer();

        return getThumbnailFromClip(buffer, additionalData.mgroupid);
    }

    /**
     * Returns null when the buffer has no start video. An available file with video gets a single
     * thumbnail at offset 0.0 from a media batch; any other file is handed to the incidents
     * resource's non-video thumbnail helper.
     */
    private ThumbnailAdto getThumbnailFromClip(VideoFileClipBuffer buffer, String mgroupid) {
        VideoFile vf = buffer.getClipStartVideo();
        ThumbnailAdto thumbnail = null;

        if (vf != null) {

            if (vf.hasVideo() && vf.isAvailable()) {
                try (MediaGroupBatch mediaBatch = getMediaGroup(mgroupid).createBatch(false, getResponseMediaCookieTarget())) {
                    thumbnail = mediaBatch.getThumbnail(buffer, ThumbnailMode.SINGLE, 0.0, null);
                }
            }
            else {
                thumbnail = IncidentsResource.getThumbnailForNonVideoFile(buffer, getLogic(), getVisit());
            }
        }
        return thumbnail;
    }

    @POST
    @Path("fetch")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public void fetch() {
        PlayableClip clip;
        // First pass: permissions are checked inside a read-only context that closes before any
        // export begins.
        try (PssHibernateThreadContext readOnlyContext = getLogic().getReadOnlyContext()) {
            clip = createPlayableClip(PlayAction.FETCH, false);
            // check whether allowed
            for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
                // Local files need nothing, pre-recordings are let through, and any other remote
                // file whose allowed actions forbid starting an upload stops the whole request
                // with 403 before the second loop runs.
                if (!vf.isLocal()) {
                    if (!vf.isPreRecording() && !VideoFileResource.getAllowedActionsForVisibleVideo(vf, getVisit(), getLogic()).canInitiateUpload()) {
                        throw new WebApplicationException(Response.Status.FORBIDDEN);
                    }
                }
            }
        }

        try {
            // Second pass: finds or creates a footage export for each remote file, and the loop
            // stops at the first FootageFetchException, whose message goes into the
            // videoFetchError error.
            for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
                if (!vf.isLocal()) {
                    getLogic().findOrCreateVdsFootageExport(getAuditSession(), vf, true, null);
                }
            }
        }
        catch (FootageFetchException e) {
            throw new PssWebApplicationException("videoFetchError", e.getMessage());
        }
    }

    @POST
    @Path("enablePlayback")
    @PssPermissionRequired(anon=true)
    @Hidden
    public void enablePlayback(ReasonAdto data) {
        final Logic logic = getLogic();
        final CFLocale locale = getLocale();
        final PssVisit visit = getVisit();
        // A writable context, because granting playback and notifying the playback manager are
        // committed together at the end.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // check whether allowed
            PlayableClip clip = getExtended().createPlayableClip(PlayAction.ENABLE_PLAYBACK, false);
            // The reason is built from the request's custom fields of the playback-reason family
            // in the caller's locale.
            String reasonStr = logic.customFieldsLogic().buildReasonString(data,
                    CustomFieldFamily.PLAYBACK_REASON,
                    locale, visit);


            for (VideoFile vf : clip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
                // Only local, non-pre-recording files the visit cannot yet play are granted, so a
                // repeated call does not notify the playback manager again for the same file.
                if (vf.isLocal() && !vf.isPreRecording() && !visit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), SpecificActionPermission.ActionType.PLAY)) {
                    visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(), SpecificActionPermission.ActionType.PLAY));
                    VideoFilePlaybackManager videoFilePlaybackManager = logic.dependencyResolver().getInstanceOf(VideoFilePlaybackManager.class);
                    videoFilePlaybackManager.onPlaybackEnabled(vf, reasonStr, getAuditSession());
                }
            }
            ctxt.commit();
        }
    }

    @GET
    @Path("locations")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public List<GeoFixEntryAdto> getLocations() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The buffer is built inside the same read-only context that the GPS lookup uses.
            VideoFileClipBuffer buffer = createPlayableClip(PlayAction.GET_LOCATIONS, false).getBuffer();

            List<GeoFixEntry> entries = new ArrayList<>();
            // With no start video the result is an empty list; otherwise fixes for the start
            // video's device between clip start and end are fetched with the 30000 ms margin.
            if (buffer.getClipStartVideo() != null) {
                entries.addAll(ctxt.db.geoFixEntries.find(
                        buffer.getClipStartVideo().getDevice(),
                        buffer.getClipStart(), buffer.getClipEnd(),
                        GPS_ENTRIES_MARGIN));
            }

            return GeoFixEntryAdto.fromEntries(entries);
        }
    }

    /**
     * mgroupid selects the media group; replacesId, when set, names an annotation to delete once
     * the new one exists.
     */
    public static class AnnotationResourceSpecAdto {
        public String mgroupid;
        public Long replacesId;
        public String annotationConfig;
    }

    public static class AnnotationResourceAdto {
        long id;

        public AnnotationResourceAdto(long id) {
            this.id = id;
        }
    }

    @POST
    @Path("temporaryAnnotations")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public AnnotationResourceAdto createAnnotation(AnnotationResourceSpecAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.annotationConfig == null) {
            throw badRequest("No annotationConfig");
        }
        if (data.mgroupid == null) {
            throw badRequest("No mgroupid");
        }

        try (MediaGroupBatch mediaBatch = getMediaGroup(data.mgroupid).createBatch(false, getResponseMediaCookieTarget())) {
            // The new annotation is created before the old one is deleted, so if creation throws,
            // the replaced annotation stays in place.
            long annotationId = mediaBatch.createAnnotation(data.annotationConfig);

            if (data.replacesId != null) {
                mediaBatch.deleteAnnotation(data.replacesId);
            }

            return new AnnotationResourceAdto(annotationId);
        }
    }

    public static class ThumbnailSubscriptionRequestAdto extends CreateSubscriptionRequestAdto {
        public String mgroupid;
    }

    @POST
    @Path("thumbnail/subscribe")
    @HideInWadl
    @Hidden
    @PssPermissionRequired
    public CreateSubscriptionResponseAdto subscribe(ThumbnailSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }

        // The feed is looked up first, so an unknown feed id fails before any clip is built.
        FeedController controller = getFeedController(data.feedId);

        // The clip is built once here, and the subscription keeps and updates this same object
        // from then on.
        PlayableClip clip = createPlayableClip(PlayAction.THUMBNAIL_SUBSCRIBE, false);
        // The media group is looked up inside the factory lambda, when
        // FeedLogicSubscription.create calls it with the token.
        PlayableResourceSubscription subscription = FeedLogicSubscription.create(token ->
            new PlayableResourceSubscription(token, controller, getMediaGroup(data.mgroupid), clip));

        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Sends one thumbnail event after subscribing, and sends a fresh one when a video change
     * alters the clip's local flag, restricted flag or allowed actions.
     */
    private static class PlayableResourceSubscription extends FeedLogicSubscription implements PssServerListener.VideoListener {
        private final MediaGroup mediaSource;
        private final PlayableClip playableClip;

        /**
         * Null means the next createEvent call builds and returns a new event; it is read and
         * written only while holding this object's monitor.
         */
        private ThumbnailUpdateEventAdto lastEvent;

        public PlayableResourceSubscription(CreateToken token, FeedController feed, MediaGroup mediaSource, PlayableClip playableClip) {
            super(token, feed);

            this.mediaSource = mediaSource;
            this.playableClip = playableClip;
        }

        @Override
        public FeedEventAdto createEvent() {
            LOG.trace("PlayableResourceSubscription.createEvent(); sentInitial:%s", (lastEvent != null));

            synchronized (this) {
                // Only the first call after creation or after a reset builds an event; later calls
                // return null.
                if (lastEvent == null) {
                    lastEvent = new ThumbnailUpdateEventAdto(playableClip.isLocal(), playableClip.isRestricted(), playableClip.getAllowedActions());
                    MediaCookieEventSetup cookieSetup = new MediaCookieEventSetup();

                    // The thumbnail is fetched only when the clip allows it, and the cookie setup
                    // gathers the media cookies that go out with the event.
                    if (playableClip.canThumbnail()) {
                        try (MediaGroupBatch mediaBatch = mediaSource.createBatch(false, cookieSetup)) {
                            lastEvent.thumbnail = mediaBatch.getThumbnail(playableClip.getBuffer(), ThumbnailMode.SINGLE, 0.0, null);
                        }
                    }

                    return new FeedEventAdto.Thumbnail(lastEvent, cookieSetup);
                }
                else {
                    return null;
                }
            }
        }

        @Override
        public void videoFileDeleted(VideoFile videoFile) {
            // A deletion goes through the same path as an update, so replaceVideo decides whether
            // the clip is affected.
            videoFileUpdated(videoFile);
        }

        @Override
        public synchronized void videoFileUpdated(VideoFile videoFile) {
            // Acts only when replaceVideo returns true and an event has already been sent; if any
            // sent flag or the allowed actions differ, the event is cleared and triggerEvent asks
            // for a new one.
            if (playableClip.replaceVideo(videoFile) && lastEvent != null) {
                if (lastEvent.isLocal != playableClip.isLocal()
                        || lastEvent.isRestricted != playableClip.isRestricted()
                        || !lastEvent.allowedActions.equals(playableClip.getAllowedActions())) {
                    lastEvent = null;
                    triggerEvent();
                }
            }
        }

        @Override
        public void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit) {
            // no-op
        }
    }

    /**
     * Create the PlayableClip functional object for play and related operations
     */
    protected PlayableClip createPlayableClip(PlayAction action, boolean unredact) {
        // The read-only context stays open while the buffer is extended and the clip is built and
        // checked.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PlaybackClipInfo clipInfo = getPlaybackClipInfo(action, unredact, null, null);
            // A subclass returning no info or no saved clip gives a 500 rather than a null pointer
            // further on.
            if (clipInfo == null || clipInfo.savedClip == null) {
                throw new WebApplicationException(Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Playable clip was empty").build());
            }

            VideoFileClipBuffer clipBuffer = clipInfo.savedClip;
            // The buffer is rebuilt from its recording before the mode-specific extension below
            // works on the PlayableClip.
            if (clipInfo.extendMode != ExtendMode.NONE) {
                clipBuffer = getExtendedClipBuffer(ctxt, clipBuffer, clipInfo.newFileIds);
            }

            // The play flag is true only for PLAY and the thumbnail flag only for THUMBNAIL and
            // THUMBNAIL_SUBSCRIBE.
            PlayableClip playableClip = new PlayableClip(clipBuffer, getVisit(), clipInfo.parentIncidentId,
                action == PlayAction.PLAY,
                action == PlayAction.THUMBNAIL || action == PlayAction.THUMBNAIL_SUBSCRIBE,
                clipInfo.requireAddToClipPermission);

            switch (clipInfo.extendMode) {
            case PRERECORD:
                playableClip.extendBackToPrerecord(action.requiresPlayableVideos());
                // After extending back to the pre-recording, playback starts at the default
                // offset.
                playableClip.useDefaultPlaybackOffset(true);
                break;
            case FULL:
                playableClip.extendAsFarAsPossible(action.requiresPlayableVideos());
                // Clearing the requested start lets the fully extended clip begin at its own
                // start.
                playableClip.setRequestedStart(null);
                break;
            case CLIP:
                // The two null arguments are passed with the new start and end; a false result
                // gives a 500.
                if (!playableClip.changeExtents(clipInfo.newStartTime, null, clipInfo.newEndTime, null)) {
                    throw new WebApplicationException(Response
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("Failed to clip to requested start/end").build());
                }
                break;
            default:
                // no changes
            }

            // Runs after any extension so the status reflects the final extents.
            playableClip.checkStatus();

            playableClip.setWatermarkOptional(clipInfo.watermarkOptional);

            return playableClip;
        }
    }

    /**
     * Leaves the buffer unchanged unless its start video has a recording identifier. It then takes
     * the unjoined files of that recording, limits them to restrictToFileIds when given (null
     * means no limit), and swaps them into the buffer through safeReplaceFiles.
     */
    private VideoFileClipBuffer getExtendedClipBuffer(PssHibernateThreadContext ctxt, VideoFileClipBuffer clipBuffer, Collection<Long> restrictToFileIds) {
        if (clipBuffer.getClipStartVideo() != null && clipBuffer.getClipStartVideo().hasRecordingIdentifier()) {
            final List<VideoFile> recordingVideoFiles = ctxt.db.videoFiles
              .findUnjoinedVideoFilesInSameRecording(clipBuffer.getClipStartVideo(), null, false);

            // An empty recording lookup keeps the original buffer rather than replacing its files
            // with nothing.
            if (!recordingVideoFiles.isEmpty()) {
                if (restrictToFileIds != null) {
                    // The mapping returns null for files whose id is not in restrictToFileIds and
                    // the file itself otherwise.
                    CollectionUtil.filter(recordingVideoFiles, t -> restrictToFileIds.contains(t.getId()) ? t : null);
                }

                clipBuffer = clipBuffer.safeReplaceFiles(recordingVideoFiles);

                // Initialise each file's device while the context is still open
                for (VideoFileClipBuffer.ClipBufferFile cbf : clipBuffer.getClipFiles()) {
                    Hibernate.initialize(cbf.getVideoFile().getDevice());
                }
            }
        }
        return clipBuffer;
    }
}
