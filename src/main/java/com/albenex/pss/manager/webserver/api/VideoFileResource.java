/*
 * Serves the REST endpoints for one video file, chosen by the id the resource was built with,
 * under the path that created it. Each endpoint reloads the file inside its own Hibernate thread
 * context and builds a VideoFileAllowedActions through getAllowedActions, which turns a missing,
 * expunged, hidden or unusable file into 404. It then checks the one capability that endpoint
 * needs before it reads data or hands a change to VideoFileUpdater, VideoFileLifecycleManager or
 * the audit logic. Write contexts commit only after every check has passed. The showPrerecord flag
 * decides whether pre-recording files are visible, and whether delete, expunge, reinstate and
 * property updates also reach the pre-recordings leading into the file. getVideo,
 * buildAllowedActions and buildCloudFilestorePath are public static so other resources can build
 * the same answers.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.export.PreparationConfig;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.videos.SecurityZipGenerator;
import com.albenex.pss.manager.logic.videos.VideoFileLifecycleManager;
import com.albenex.pss.manager.logic.videos.VideoFilePatchPropertiesHelper;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.logic.videos.VideoFileSignatureVerifier;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DigestAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileDeletionInfoAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFilePropertiesAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSecurityAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileTransformAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFilesSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoRecordingInfoAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Handles one video file and its sub-paths. The class-level permission list covers both live and
 * deleted video access for every ownership scope. Several endpoints declare their own permission
 * lists as well, and every endpoint still applies the file-level allowed-actions checks below.
 */
@Tag(name = "Videos")
@PssPermissionRequired({PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_ACCESS_OWNED,
        PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED,
        PssPermission.VIDEO_ACCESS_DELETED_ALL, PssPermission.VIDEO_ACCESS_DELETED_OWNED,
        PssPermission.VIDEO_ACCESS_DELETED_SHARED, PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED})
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class VideoFileResource extends PlayableResource {
    // Used only to warn about tag patches that could not be applied.
    private static final Log LOG = Log.makeLog();
    // Loads the file outside a Hibernate context for the delete, expunge and reinstate endpoints,
    // and reports whether those files are bound to incidents.
    private final VideoFileProvider videoFileProvider;
    // Performs every transform, security, location and property write, always with the caller's
    // audit session.
    private final VideoFileUpdater videoFileUpdater;
    // Changes deletion state: a soft deletion request, a full expunge or a reinstatement.
    private final VideoFileLifecycleManager videoFileLifecycleManager;
    // Path id of the file. Endpoints reload the entity by this id on every call instead of keeping
    // it across requests.
    private final long videoFileId;
    // When false, pre-recordings are treated as not found, and lifecycle and property changes
    // widen to include the pre-recordings that lead into this file.
    private final boolean showPrerecord;

    // Only stores its collaborators. An unknown id shows up as 404 the first time an endpoint
    // loads the file, not here.
    public VideoFileResource(PssResourceContext context, VideoFileProvider videoFileProvider,
            VideoFileUpdater videoFileUpdater, VideoFileLifecycleManager videoFileLifecycleManager, AuditLogger auditLogger, long videoFileId, boolean showPrerecord) {
        super(context, auditLogger);
        this.videoFileProvider = videoFileProvider;
        this.videoFileUpdater = videoFileUpdater;
        this.videoFileLifecycleManager = videoFileLifecycleManager;
        this.videoFileId = videoFileId;
        this.showPrerecord = showPrerecord;
    }

    // The regex accepts digits only, so a negative index cannot be reached through this path. The
    // value -1 is kept for the original below.
    @Path("preparation/{prepIndex:\\d+}")
    @Hidden
    public VideoFilePreparationResource getPreparation(@PathParam("prepIndex") int preparationIndex) {
        return new VideoFilePreparationResource(getResourceContext(), this, auditLogger, preparationIndex);
    }

    // Reuses the preparation sub-resource with index -1 to stand for the unprepared original.
    @Path("original")
    @Hidden
    public VideoFilePreparationResource getOriginal() {
        return new VideoFilePreparationResource(getResourceContext(), this, auditLogger, -1);
    }

    // Returns the JSON view of this file. thumbnailMode defaults to SINGLE when the query omits
    // it, and getVideo applies every access rule.
    @GET
    @Operation(summary = "Generate info for specified video file",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Video file",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Video File took longer than max allowed time.")})
    public VideoFileAdto get(@Parameter(description = "Where in the video should the thumbnail image be taken (in seconds)") @QueryParam("thumbnailOffset") Double thumbnailOffset,
            @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode, @QueryParam(
                    "mgroupid") String mgroupid) {
      // getVideo uses ctxt.db to refresh incident counts, so it has to run before the try block
      // closes the context.
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        VideoFile file = ctxt.db.videoFiles.get(videoFileId);
        return getVideo(file, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
      }    
    }

    // Returns the same JSON as get, without thumbnail or media-group data, and adds the file's
    // storage location in path.
    @GET
    @Hidden
    @Path("media-path")
    public VideoFileAdto getMediaPath() {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        VideoFile file = ctxt.db.videoFiles.get(videoFileId);
        VideoFileAdto videoFileAdto = getVideo(file, null, null, ThumbnailMode.NONE, showPrerecord, ctxt, this);
        String path;
        // file cannot be null here, because getVideo has already thrown 404 for a missing file. A
        // standard file system joins the file-space path and the file path; any other container
        // type uses the container-prefixed form.
        if (file.getFileSpace().getFileContainer().getType() == FileContainer.FileContainerType.STANDARD_FILE_SYSTEM) {
          path = Paths.get(file.getFileSpace().getPath(), file.getPath()).toString();
        } else {
            path = buildCloudFilestorePath(file.getFileSpace(), file.getPath());
        }
        videoFileAdto.path = path;
        return videoFileAdto;
      }
    }
    
    // Builds "containerName::pathInContainer". Example: container "store", space path "videos",
    // file "/2020/a.mp4" gives "store::videos/2020/a.mp4". An empty space path adds no separator,
    // giving "store::2020/a.mp4". Only one leading slash is stripped from the file path.
    public static String buildCloudFilestorePath(FileSpace fileSpace, String filePath) {
        String pathInContainer = fileSpace.getPath();
        if (pathInContainer.length() > 0 && !pathInContainer.endsWith("/")) {
            pathInContainer += "/";
        }
        if (filePath.startsWith("/")) {
            pathInContainer += filePath.substring(1);
        } else {
            pathInContainer += filePath;
        }
        return fileSpace.getFileContainer().getName()+"::"+pathInContainer;
    }
    
    // Gives 404 when getAllowedActionsSafe rejects the file and 403 when metadata may not be
    // viewed. It then builds a one-element JSON list that carries custom fields, a fresh signature
    // check and the locations. The media group is resolved from mgroupid by the calling resource.
    public static VideoFileAdto getVideo(VideoFile file, String mgroupid, Double thumbnailOffset, ThumbnailMode thumbnailMode, boolean showPrerecord, PssHibernateThreadContext ctxt, PssResource resource) {
        VideoFileAllowedActions allowedActions = getAllowedActionsSafe(file, null, showPrerecord, resource);
        if (allowedActions == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (!allowedActions.canViewMetadata()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Refreshes the incident count on the entity so the JSON built below reports the current
        // number.
        ctxt.db.videoFiles.updateIncidentCounts(CollectionUtil.list(file));
        CustomFieldSet fields = resource.getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        VideoFileSignatureVerifier videoFileSignatureVerifier = resource.dependencyResolver().getInstanceOf(VideoFileSignatureVerifier.class);
        // The signature is checked again on every request, and that result, not a stored one, goes
        // into the JSON.
        SignatureVerificationResult currentVerificationResult = videoFileSignatureVerifier.reverifyVideoSignature(file);
        // Stays null when map support is off, which the JSON builder receives as "locations not
        // loaded" rather than an empty list.
        List<GeoFixEntry> locations = fetchLocationsIfEnabled(file, resource.getLogic());
        List<VideoFileAdto> videosJson = VideoFilesResource.createVideoJson(
                Arrays.asList(file),
                resource.getMediaGroup(mgroupid),
                fields,
                resource.getVisit(),
                true,
                currentVerificationResult,
                locations,
                thumbnailMode,
                thumbnailOffset,
                showPrerecord,
                resource.getLogic(),
                resource.getResponseMediaCookieTarget(),
                resource.getLocale());
        // createVideoJson may leave the file out for this visit. An empty result is reported as
        // forbidden, not as not found.
        if (videosJson.size() == 0) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return videosJson.get(0);
    }

    // Returns null when map support is disabled and the stored fixes for the file otherwise. It
    // opens its own read-only context, separate from the caller's.
    private static List<GeoFixEntry> fetchLocationsIfEnabled(VideoFile vf, Logic logic) {
        if (logic.getSettings().hasMapSupport()) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                return ctxt.db.geoFixEntries.find(vf, 30000L);
            }
        }
        return null;
    }

    // Needs both map support and the VIDEO_MAP_VIEW permission. If either is missing it returns
    // null instead of a start location.
    static GeoFixEntry fetchStartLocationsIfPossible(VideoFile vf, Logic logic, PssVisit visit) {
        if (logic.getSettings().hasMapSupport() && visit.hasPermission(PssPermission.VIDEO_MAP_VIEW)) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                return ctxt.db.geoFixEntries.getAtStartOfVideo(vf, 30000L);
            }
        }
        return null;
    }

    // Answers with the deletion information computed under the server's current deletion policy
    // for this one file. When the query finds no row, the method returns null.
    @GET
    @Path("scheduled-deletion-date")
    @PssPermissionRequired({
        PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL,
        PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED,
        PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED,
        PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED
    })
    @Operation(summary = "Get the scheduled deletion date of a single Video file",
        responses = {
            @ApiResponse(responseCode = "200",
                description = "Scheduled deletion information",
                content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileDeletionInfoAdto.class))
            ),
            @ApiResponse(responseCode = "400",
                description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
                description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408",
                description = "Scheduled deletion date took longer than max allowed time.")
            }
    )
    public VideoFileDeletionInfoAdto getScheduledDeletionDate() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            DeletionPolicy deletionPolicy = getLogic().settingsLogic().getSettings().getDeletionPolicy();
            // The query is keyed by this file's id, and only the first returned element is used.
            List<VideoFile> vfs = ctxt.db.videoFiles.findVideoFilesWithDeletionInfo(videoFileId, 1, deletionPolicy, null, null);
            if (!vfs.isEmpty()) {
                return new VideoFileDeletionInfoAdto(vfs.get(0).getDeletionInfo(), getClientBundle());
            }
        }
        return null;
    }

    // Opens a live feed subscription limited to this file. It checks that the body exists,
    // resolves the feed controller, checks metadata access, then registers the subscription and
    // returns its id.
    @POST
    @Path("subscribe")
    @HideInWadl
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(VideoFilesSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }
        // The feed controller is resolved before the database is read, so a bad feed id fails
        // without a file lookup.
        FeedController controller = getFeedController(data.feedId);
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile file = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(file).canViewMetadata()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        VideoFileFilter filter = new VideoFileFilter();
        filter.videoFileId = videoFileId;
        // includeLive defaults to true when the client omits it. The other visibility flags pass
        // through unchanged.
        filter.visibility = getPermittedVideoFileVisibility(data.includeLive == null || data.includeLive,
                data.includeDeleted, data.owned, data.shared, data.supervised);
        // Restricted and routine recordings only appear in feed updates when the caller holds the
        // matching list permissions.
        filter.includeRestricted = hasPermission(PssPermission.VIDEO_LIST_RESTRICTED);
        filter.includeRoutineRecording = hasPermission(PssPermission.VIDEO_LIST_ROUTINE);
        // FeedLogicSubscription.create supplies the token to the factory. The subscription shares
        // this request's visit, locale and media group with later feed updates.
        VideoFileSubscription subscription = FeedLogicSubscription.create((token) -> new VideoFileSubscription(
                token, controller, filter, VideoFileSortOrder.STARTTIME_DESC, 100, false,
                data.thumbnail, data.thumbnailOffset, true, showPrerecord,
                getLogic(),
                getVisit(),
                getMediaGroup(data.mgroupid),
                getLocale()
        ));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // The inherited entry point has no preparation index, so it plays the file as stored by
    // passing null.
    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex,
            Integer videoStreamIndex) {
        return getPlaybackClipInfo(action, null, unredact, audioStreamIndex, videoStreamIndex);
    }

    // Checks the capability for the requested action, then builds the clip info. PLAY and FETCH
    // extend into the pre-recording. An unredacted clip may skip the watermark only when the
    // caller holds INCIDENTCLIP_REDACT_NEW. FETCH and any other action not listed only need the
    // file to be visible.
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, Integer preparationIndex, boolean unredact, Integer audioStreamIndex,
            Integer videoStreamIndex) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile file = ctxt.db.videoFiles.get(videoFileId);
            VideoFileAllowedActions allowedActions = getAllowedActions(file);
            switch (action) {
                case PLAY:
                    if (!allowedActions.canPlayNow()) {
                        throw forbidden();
                    }
                    break;
                case THUMBNAIL:
                    if (!allowedActions.canShowThumbnailNow()) {
                        throw forbidden();
                    }
                    break;
                case GET_LOCATIONS:
                    if (!allowedActions.canViewLocation()) {
                        throw forbidden();
                    }
                    break;
                case DOWNLOAD:
                    // Download is also allowed via the player for media types that permit it, without raw download permission.
                    if (!allowedActions.canRawDownloadNow() && (!allowedActions.canPlayNow() || !file.getMediaType().allowDownloadInPlayer())) {
                        throw forbidden();
                    }
                    break;
                case VIEW:
                    // VIEW has no raw-download path. It needs view rights and a media type that
                    // allows download in the player.
                    if (!allowedActions.canViewFileNow() || !file.getMediaType().allowDownloadInPlayer()) {
                        throw forbidden();
                    }
                    break;
                default:
                    if (!allowedActions.isVisible()) {
                        throw forbidden();
                    }
            }
            PlaybackClipInfo ci = new PlaybackClipInfo();
            if (action == PlayAction.PLAY || action == PlayAction.FETCH) {
                ci.extendMode = ExtendMode.PRERECORD;
            }
            // A null preparation index keeps the stored media. Stream changes below return new
            // buffers, so each result is assigned back.
            ci.savedClip = new VideoFileClipBuffer(file, preparationIndex, unredact);
            ci.watermarkOptional = unredact && hasPermission(PssPermission.INCIDENTCLIP_REDACT_NEW);
            if (audioStreamIndex != null) {
                ci.savedClip = ci.savedClip.changeAudioStream(audioStreamIndex);
            }
            if (videoStreamIndex != null) {
                ci.savedClip = ci.savedClip.changeVideoStream(videoStreamIndex);
            }
            return ci;
        }
    }

    // Snapshots need play rights. Unless the snapshot is extended, the frame's file must be this
    // resource's file, otherwise the request fails with 400. The requested unredacted flag is
    // returned as it came.
    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        if (!getAllowedActions(vf).canPlayNow()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (!extended && videoFileId != vf.getId().longValue()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Video file ID didn't match path").build());
        }
        return unredacted;
    }

    // Hands incident-clip creation to EditedClipResource, with no existing incident or clip
    // attached.
    @Path("newClip")
    @HideInWadl
    @Hidden
    public EditedClipResource newIncidentClip() {
        return new EditedClipResource(this, auditLogger, null, null, null);
    }

    // Lists the incidents that include this file, using the caller's visible custom fields that
    // are shown in tables. Incidents come newest-updated first, and pushed incidents are included.
    @GET
    @Path("incidents")
    @PssPermissionRequired({
        PssPermission.INCIDENT_ACCESS_ALL,
        PssPermission.INCIDENT_ACCESS_OWNED,
        PssPermission.INCIDENT_ACCESS_SHARED,
        PssPermission.INCIDENT_ACCESS_SUPERVISED})
    @Description("Return a list of the incidents that include this video file.")
    @Operation(summary = "Return a list of the incidents that include this video file.",
        responses = {
            @ApiResponse(responseCode = "200",
                description = "Containing Incidents",
                content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = IncidentAdto.class)))
            ),
            @ApiResponse(responseCode = "400",
                description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
                description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408",
                description = "Getting containing incidents took longer than max allowed time.")
            }
    )
    public List<IncidentAdto> getContainingIncidents() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            // File access and the right to ask for its incident list are checked before the
            // incident query runs.
            if (!getAllowedActions(videoFile).canRequestIncidentList()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            IncidentFilter filter = new IncidentFilter();
            filter.videoFileIds = Arrays.asList(videoFileId);
            filter.visibility = getPermittedIncidentVisibility(true, false,
                    false, false, false);
            // Restricted incidents are included only with the INCIDENT_LIST_RESTRICTED_ALL
            // permission.
            filter.includeAllRestricted = hasPermission(PssPermission.INCIDENT_LIST_RESTRICTED_ALL);
            filter.includePushed = true;
            List<CustomField> fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL).getVisibleFields(getVisit());
            // The same filtered field list drives both the query and the JSON, so every returned
            // summary has exactly the columns the JSON expects.
            List<CustomField> resultFields = fields.stream().filter(f -> f.showInTables()).collect(Collectors.toList());
            List<IncidentSummary> incidents = ctxt.db.incidents.find(filter, resultFields, null, IncidentDao.IncidentOrder.MOST_RECENTLY_UPDATED);
            return IncidentsResource.createIncidentJson(getLogic(), incidents, resultFields, getVisit(), IncidentAllowedActions.ClipEditMode.EXISTING, getLocale());
        }
    }

    // Requests a soft deletion of the file together with its leading pre-recordings, as chosen by
    // getVideoWithPrerecordings. A file that is part of an incident is refused with a localized
    // error.
    @POST
    @Path("delete")
    @PssPermissionRequired({
            PssPermission.VIDEO_DELETE_ALL,
            PssPermission.VIDEO_DELETE_OWNED,
            PssPermission.VIDEO_DELETE_SHARED, 
            PssPermission.VIDEO_DELETE_SUPERVISED})
    @Operation(summary = "Mark this video file as deleted. To completely purge the video, see the expunge method.", 
        responses = {
            @ApiResponse(responseCode = "200",
                    description = "OK request"),
            @ApiResponse(responseCode = "400",
                    description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                    description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
                    description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408",
                    description = "Video File took longer than max allowed time to delete.")
        }
    )
    public void deleteVideoFile() {
        VideoFile videoFile = videoFileProvider.getVideoFile(videoFileId);
        // Without this early return, an expunged file would answer 404, because
        // getAllowedActionsSafe rejects any file with a deletion timestamp. Repeating the request
        // on an already deleted or expunged file therefore returns normally, before any permission
        // check.
        if (videoFile != null && (videoFile.getDeletionTimeStamp() != null || videoFile.isDeletionRequested())) {
            return;
        }
        // A null file reaches this point and turns into 404 inside getAllowedActions.
        if (!getAllowedActions(videoFile).canDelete()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // A non-empty result means the file is used by an incident, so deletion stops before
        // anything changes.
        final List<VideoFile> associatedVideos = videoFileProvider.filterAssociatedVideos(Collections.singletonList(videoFile));
        if (!associatedVideos.isEmpty()) {
            throw new PssWebApplicationException("errorCannotDeleteVideoWithinIncident");
        }
        List<VideoFile> deleteVideoFiles = getVideoWithPrerecordings(videoFile);
        videoFileLifecycleManager.requestVideoFileDeletion(deleteVideoFiles,
                getAuditSession());
    }

    // Permanently removes the file and its leading pre-recordings. The file must already carry a
    // deletion request, so removal always takes two calls: delete, then expunge.
    @POST
    @Path("expunge")
    @PssPermissionRequired({
            PssPermission.VIDEO_EXPUNGE_ALL,
            PssPermission.VIDEO_EXPUNGE_OWNED,
            PssPermission.VIDEO_EXPUNGE_SHARED,
            PssPermission.VIDEO_EXPUNGE_SUPERVISED})
    @Operation(summary = "Completely purge a video file from the system, along with all its media files.",
        responses = {
            @ApiResponse(responseCode = "200",
                description = "OK request"),
            @ApiResponse(responseCode = "400",
                description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
                description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408",
                description = "Video File took longer than max allowed time to expunge.")
            }
    )
    public void expungeVideoFile() {
        VideoFile videoFile = videoFileProvider.getVideoFile(videoFileId);
        // A file that is already expunged returns normally instead of answering 404 from the
        // allowed-actions check.
        if (videoFile != null && videoFile.getDeletionTimeStamp() != null) {
            return;
        }
        if (!getAllowedActions(videoFile).canExpunge()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // videoFile is non-null here, since getAllowedActions has already thrown 404 for a missing
        // file.
        if (!videoFile.isDeletionRequested()) {
            throw new PssWebApplicationException("errorCannotExpungeUndeletedVideo");
        }
        final List<VideoFile> associatedVideos = videoFileProvider.filterAssociatedVideos(Collections.singletonList(videoFile));
        if (!associatedVideos.isEmpty()) {
            throw new PssWebApplicationException("errorCannotDeleteVideoWithinIncident");
        }
        List<VideoFile> expungeVideoFiles = getVideoWithPrerecordings(videoFile);
        videoFileLifecycleManager.deleteVideoFiles(expungeVideoFiles, null, getAuditSession());
    }

    // Clears a pending deletion request on the file and its leading pre-recordings.
    @POST
    @Path("reinstate")
    @PssPermissionRequired({
            PssPermission.VIDEO_REINSTATE_ALL,
            PssPermission.VIDEO_REINSTATE_OWNED,
            PssPermission.VIDEO_REINSTATE_SHARED,
            PssPermission.VIDEO_REINSTATE_SUPERVISED})
    @Description("Reinstate a deleted video back into 'live' status.  To completely purge a video from the system, see the expunge method.")
    @Operation(
            summary = "Reinstate a deleted video back into 'live' status.  To completely purge a video from the system, see the expunge method.",
        responses = {
            @ApiResponse(responseCode = "200",
                description = "OK request"),
            @ApiResponse(responseCode = "400",
                description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
                description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408",
                description = "Reinstating Video File took longer than max allowed time to expunge.")
            }
    )
    public void reinstateVideoFile() {
        VideoFile videoFile = videoFileProvider.getVideoFile(videoFileId);
        // A file that is already live makes the call a no-op that returns before the permission
        // check.
        if (videoFile != null && !videoFile.isDeletionRequested() && videoFile.getDeletionTimeStamp() == null) {
            return;
        }
        if (!getAllowedActions(videoFile).canUndelete()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (videoFile.getDeletionTimeStamp() != null) {
            throw new PssWebApplicationException("errorCannotReinstateExpungedVideo");
        }
        // The same pre-recording expansion as delete, so a reinstated file gets back the
        // pre-recordings that were deleted along with it.
        List<VideoFile> reinstateVideoFiles = getVideoWithPrerecordings(videoFile);
        videoFileLifecycleManager.reinstateVideoFiles(reinstateVideoFiles, false, getAuditSession());
    }

    // Applies a transform matrix to the file inside a write context, then commits.
    @POST
    @Path("transform")
    @PssPermissionRequired({
            PssPermission.VIDEO_EDIT_TRANSFORM_ALL,
            PssPermission.VIDEO_EDIT_TRANSFORM_OWNED,
            PssPermission.VIDEO_EDIT_TRANSFORM_SHARED,
            PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED})
    @Description("Update the transform for this video.")
    @Operation(summary = "Update the transform for this video.", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK request"),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Transform took longer than max allowed time.")
            }
        )
    public void applyTransform(@Parameter(
            schema = @Schema(implementation = VideoFileTransformAdto.class,
            description = "Video file transform information")) VideoFileTransformAdto transformAdto) {
        if (transformAdto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // A missing transform, or the IDENT constant itself, changes nothing, so the call returns
        // before the file is loaded.
        if (transformAdto.transform == null || transformAdto.transform == SimpleTransformMatrix.IDENT) {
            return;
        }
        SimpleTransformMatrix transform = transformAdto.transform;
        // The outer context is opened with true and committed at the end, so the update and its
        // audit go through the same context.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
          VideoFile file = ctxt.db.videoFiles.get(videoFileId);
          VideoFileAllowedActions allowedActions = getAllowedActions(file);
          // Lacking the transform permission gives 403. Having it for a file whose media cannot be
          // transformed gives the localized error below instead.
          if (!allowedActions.allowEditTransform()) {
              throw new WebApplicationException(Response.Status.FORBIDDEN);
          }
          if (!allowedActions.canEditTransform()) {
              throw new PssWebApplicationException("errorCannotTransformNonVideo");
          }
          if (transformAdto.original == null) {
              // When the client leaves original unset, it defaults to true exactly when the file
              // has no preparation config. Example: a null or empty config gives true, any stored
              // config gives false.
              transformAdto.original = StringUtil.isEmpty(file.getPreparationConfig());
          }
          videoFileUpdater.updateTransform(file, transformAdto.original, transform, getAuditSession());
          ctxt.commit();
        }
    }

    // Returns the owner, shares and restriction state, once metadata access has been checked.
    @GET
    @Path("security")
    @Description("Return the security details associated with this video.")
    @Operation(summary = "Return the security details associated with this video.", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Video file security details",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileSecurityAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Returning security details took longer than max allowed time.")
            }
        )
    public VideoFileSecurityAdto getSecurity() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile file = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(file).canViewMetadata()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            return new VideoFileSecurityAdto(file);
        }
    }

    // Updates restriction, owner and shares. Every part of the body that is present is
    // permission-checked before anything is written, and the single commit happens only after all
    // writes succeed.
    @POST
    @Path("security")
    @Description("Update the security details for this video.")
    @Operation(summary = "Update the security details for this video.", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK request"),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Updating security details took longer than max allowed time.")
            }
        )
    public void setSecurity(@Parameter(
            schema = @Schema(implementation = VideoFileSecurityAdto.class,
            description = "Video file security information")) VideoFileSecurityAdto security) {
        if (security == null) {
            return;
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
          VideoFile file = ctxt.db.videoFiles.get(videoFileId);
          VideoFileAllowedActions actions = getAllowedActions(file);
          PssUserOrGroup newOwner = null;
          Collection<PssUserOrGroup> addShares = null;
          Collection<PssUserOrGroup> removeShares = null;
          // A null isRestricted leaves the restriction untouched and needs no restrict permission.
          Boolean newRestricted = security.isRestricted;
          if (newRestricted != null) {
              if (!actions.canRestrict()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
          }
          if (security.owner != null) {
              if (!actions.canChangeOwner()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
              // sanitizeUserOrGroupFromDto turns the owner DTO into an entity and is called with
              // false here.
              newOwner = sanitizeUserOrGroupFromDto(security.owner, false);
          }
          // A full sharedWith list wins over add/remove lists. It is turned into a difference:
          // with current shares {A, B} and a new list {B, C}, addShares is {C} and removeShares is
          // {A}.
          if (security.sharedWith != null) {
              if (!actions.canShare()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
              List<PssUserOrGroup> newList = sanitizeUsersOrGroupsFromDtos(security.sharedWith);
              addShares = CollectionUtil.subtract(newList, file.getShares().keySet());
              removeShares = CollectionUtil.subtract(file.getShares().keySet(), newList);
          } else if (security.addSharedWith != null || security.removeSharedWith != null) {
              if (!actions.canShare()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
              if (security.addSharedWith != null) {
                  addShares = sanitizeUsersOrGroupsFromDtos(security.addSharedWith);
              }
              if (security.removeSharedWith != null) {
                  removeShares = sanitizeUsersOrGroupsFromDtos(security.removeSharedWith);
              }
          }
          if (addShares != null) {
              // Only added principals are checked for being deleted users or groups. Removals may
              // name them.
              testCollectionForDeletedUsersOrGroups(addShares);
          }
          // With wholeRecording, only the restriction flag spreads to the other files in the
          // recording. Owner and shares stay on this file. Pre-recordings, expunged files,
          // unusable files and files already in the requested restriction state are skipped.
          if (security.wholeRecording) {
              // The query also returns this file, which is removed here because it is updated
              // last, with owner and shares.
              List<VideoFile> videosInRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(file, 0, false);
              videosInRecording.remove(file);
              for (VideoFile videoFile : videosInRecording) {
                  if (!videoFile.isPreRecording() && videoFile.getDeletionTimeStamp() == null && videoFile.isContentOkay()
                          && (newRestricted == null ? !videoFile.isRestricted() : videoFile.isRestricted() != newRestricted.booleanValue())) {
                      VideoFileAllowedActions allowedActions = getAllowedActions(videoFile);
                      if (!allowedActions.canRestrict()) {
                          // One sibling the caller cannot restrict aborts the whole request before
                          // ctxt.commit() is reached.
                          throw new PssWebApplicationException("videoSharingRestrictError");
                      }

                      videoFileUpdater.updateSecurity(videoFile, newRestricted, null, null, null,
                              getAuditSession());
                  }
              }
          }
          // This file gets every requested change, including owner and share changes, which never
          // spread to its siblings.
          videoFileUpdater.updateSecurity(file, newRestricted,
                  newOwner, addShares, removeShares, getAuditSession());
          ctxt.commit();
        }
    }

    // Sets or replaces the file's map location. A file with no location entries needs the
    // set-location capability; one that already has entries needs the edit-location capability.
    @POST
    @Path("location")
    @PssPermissionRequired({
            PssPermission.VIDEO_EDIT_LOCATION_ALL,
            PssPermission.VIDEO_EDIT_LOCATION_OWNED,
            PssPermission.VIDEO_EDIT_LOCATION_SHARED,
            PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED})
    @Description("Set the map location for this video file.")
    @Operation(summary = "Set the map location for this video file.", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK request"),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Setting location took longer than max allowed time.")
            }
        )
    public void setLocation(@Parameter(
            schema = @Schema(implementation = GeoLocationAdto.class,
            description = "Map location data")) GeoLocationAdto location) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
          VideoFile file = ctxt.db.videoFiles.get(videoFileId);
          // Passing null loads every stored fix. Handing that list to getAllowedActions lets
          // buildAllowedActions fill in the location flags.
          List<GeoFixEntry> oldEntries = ctxt.db.geoFixEntries.find(file, null);
          VideoFileAllowedActions actions = getAllowedActions(file, oldEntries);
          if (oldEntries.isEmpty()) {
              if (!actions.canSetLocation()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
          } else {
              if (!actions.canEditLocation()) {
                  throw new WebApplicationException(Response.Status.FORBIDDEN);
              }
          }
          videoFileUpdater.updateLocation(file, GeoLocationAdto.toLocation(location), getAuditSession());
          ctxt.commit();
        }
    }

    // Returns device display id, operator, start time and, only when the media-properties feature
    // is enabled, the custom fields. Otherwise the custom fields are null.
    @GET
    @Path("properties")
    @Description("Return additional details for this video file (device name, operator, start time, custom fields).")
    @Operation(summary = "Return additional details for this video file (device name, operator, start time, custom fields).", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Video file properties",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFilePropertiesAdto.class))),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Video properties took longer than max allowed time.")
            }
        )
    public VideoFilePropertiesAdto getProperties() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile file = ctxt.db.videoFiles.get(videoFileId);
            VideoFileAllowedActions actions = getAllowedActions(file);
            if (!actions.canViewMetadata()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            ArrayList<CustomFieldAdto> adtoFields = null;
            if (PssOptionalFeature.hasMediaProps()) {
                CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                adtoFields = CustomFieldResourceUtil.createAdtos(file, fields, actions, getClientBundle(), getLocale());
            }
            return new VideoFilePropertiesAdto(file.getDevice().getDisplayId(), UserNameAdto.convert(file.getOperator()), file.getStartTimeStamp(), adtoFields);
        }
    }

    // Updates device, operator, start time and custom fields on a local file. A value equal to the
    // current one is dropped to null, so it needs no permission and causes no write. Example:
    // resending the current operator passes even without operator-edit rights.
    @POST
    @Path("properties")
    @Description("Update additional details for this video file (device name, operator, start time, custom fields).")
    @Operation(summary = "Update additional details for this video file (device name, operator, start time, custom fields).",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "OK request"),
                    @ApiResponse(responseCode = "400",
                            description = "Incomplete request"),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "408",
                            description = "Updating properties took longer than max allowed time.")
            }
    )
    public void updateProperties(@Parameter(
            array = @ArraySchema(schema = @Schema(implementation = VideoFilePropertiesAdto.class))) VideoFilePropertiesAdto properties) {
        if (properties == null) {
            return;
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            // Missing and non-local files are rejected before the allowed actions are computed, so
            // a non-local file gets the localized error instead of a capability check.
            if (videoFile == null) {
                throw notFound();
            }
            if (!videoFile.isLocal()) {
                throw new PssWebApplicationException("videoEditErrorDeviceNotLocal");
            }
            VideoFileAllowedActions actions = getAllowedActions(videoFile);
            Device device = null;
            PssUserOrGroup operator = null;
            Date startTime = null;
            Map<CustomField, Variant> customFields = null;
            if (properties.operator != null) {
                operator = sanitizeUserOrGroupFromDto(properties.operator, true);
                if (ObjectUtil.areEqual(operator, videoFile.getOperator())) {
                    operator = null;
                } else if (!actions.canEditOperator()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
            }
            if (properties.deviceName != null) {
                // One name is sanitized as a one-element list, so the first element is the
                // matching device.
                device = sanitizeDevices(Collections.singletonList(properties.deviceName), true).get(0);
                if (ObjectUtil.areEqual(device, videoFile.getDevice())) {
                    device = null;
                } else if (!actions.canEditDevice()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
            }
            // Changing the start time is refused when the file is in any incident or shares its
            // recording with other unjoined files. Shifting it would move it against those.
            if (properties.startTime != null && !ObjectUtil.areEqual(properties.startTime, videoFile.getStartTimeStamp())) {
                startTime = properties.startTime;
                if (!actions.canEditTimestamps()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // Incident counts are refreshed first so that getIncidentCount reflects the
                // database and not a stale entity value.
                ctxt.db.videoFiles.updateIncidentCounts(CollectionUtil.list(videoFile));
                if (videoFile.getIncidentCount() != 0) {
                    throw new PssWebApplicationException("errorVideoFileIsInIncident");
                }
                List<VideoFile> filesInRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, 0, false);
                // The recording's unjoined files are compared with a list that holds only this
                // file. Any other file in the recording blocks the change.
                if (!CollectionUtil.matches(filesInRecording, CollectionUtil.list(videoFile))) {
                    throw new PssWebApplicationException("errorVideoFileIsPartOfARecording");
                }
            }
            if (properties.customFields != null) {
                if (!actions.canEditCustomFields()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                // Turns the DTO fields into the map of changed values for the media field set and
                // the caller's visit.
                customFields = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fields, videoFile, properties.customFields, getVisit(), false);
            }
            // The list ends with this file and starts with its leading pre-recordings, or holds
            // just the file when showPrerecord is set.
            List<VideoFile> prerecordings = getVideoWithPrerecordings(videoFile);
            for (VideoFile prerecording: prerecordings) {
                if (prerecording.equals(videoFile)) {
                    videoFileUpdater.updateProperties(prerecording, device, operator, startTime, customFields, getAuditSession());
                } else {
                    // Pre-recordings take over only device and operator. Start time and custom
                    // fields stay on the main file.
                    videoFileUpdater.updateProperties(prerecording, device, operator, null, null, getAuditSession());
                }
            }
            ctxt.commit();
        }
    }

    // Adds or removes media custom-field tags. An absent body, or a body with neither tag list, is
    // a client error. Patches the helper rejects are logged as warnings and do not fail the
    // request.
    @PATCH
    @Path("properties")
    @Description("Applies property patches to this video file. Two modes of operation are supported: adding and removing. Adding a property that already exists will perform an update, replacing the existing value. Removing a property that does not exist is a no-op.")
    @Operation(summary = "Patch custom fields for this video file.",
        responses = {
            @ApiResponse(responseCode = "204", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Updating properties took longer than max allowed time."),
            @ApiResponse(responseCode = "412", description = "Precondition failed - the video file is deleted")
    })
    public void patchProperties(@Parameter(schema = @Schema(implementation = PatchAssetAdto.class,
            description = "Patch data")) PatchAssetAdto properties) {
        if (properties == null) {
            throw new PssWebApplicationException("videoFilePropertiesPatchErrorNoData");
        }
        if (properties.enumeratedTags == null && properties.textualTags == null) {
            throw new PssWebApplicationException("videoFilePropertiesPatchErrorNoTagsSpecified");
        }
        CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        PssVisit visit = getVisit();
        VideoFilePatchPropertiesHelper helper = getPatchHelper();
        // The patch is built before any database context is opened. Only a non-empty result goes
        // on to load and write the file.
        VideoFilePatchPropertiesHelper.TagPatchResult patchResult = helper.buildTagPatch(properties, fields, visit);
        if (!helper.getNoPatchReasons().isEmpty()) {
            LOG.warn("Some patches not applied : %s", helper.getNoPatchReasons());
        }
        // Every requested tag was rejected or already matched, so there is nothing to write and no
        // transaction is started.
        if (patchResult.isEmpty()) {
            return;
        }
        performPatchUpdate(patchResult);
    }

    /** Get VideoFilePatchPropertiesHelper  object. */
    VideoFilePatchPropertiesHelper getPatchHelper() {
        return new VideoFilePatchPropertiesHelper();
    }

    /**
     * Apply changes from the specified tag patch.
     * @param patchResult tag patch to apply
     */
    void performPatchUpdate(VideoFilePatchPropertiesHelper.TagPatchResult patchResult) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (videoFile == null) {
                throw notFound();
            }
            if (!videoFile.isLocal()) {
                throw new PssWebApplicationException("videoEditErrorDeviceNotLocal");
            }
            VideoFileAllowedActions actions = getAllowedActions(videoFile);
            if (!actions.canEditCustomFields()) {
                throw forbidden();
            }
            if (videoFile.getDeletionTimeStamp() != null) {
                throw webException(Response.Status.PRECONDITION_FAILED, null);
            }
            // Additions replace existing values, and removals of absent fields have no effect,
            // giving the merged map passed to the updater.
            Map<CustomField, Variant> customFields = CustomFieldResourceUtil.applyPropertiesPatch(videoFile, patchResult.additions(), patchResult.removals());
            videoFileUpdater.updateProperties(videoFile, null, null, null, customFields, getAuditSession());
            ctxt.commit();
        }
    }

    // Returns the file's preparation configs, or an empty list when none is stored. Access uses
    // canPlayMaybeWithReason instead of metadata access.
    @GET
    @Path("preparationConfig")
    @Operation(summary = "Get video file preparation configuration",
        responses = {
            @ApiResponse(responseCode = "200", description = "Video file preparation configuration",
                content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = PreparationConfig.class)))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
            @ApiResponse(responseCode = "408", description = "Preparation configuration took longer than max allowed time.")
    })
    public List<PreparationConfig> getPreparationConfig() {
        List<PreparationConfig> configs;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(videoFile).canPlayMaybeWithReason()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // An empty or null stored string means no preparations, so JSON parsing is skipped.
            if (StringUtil.isEmpty(videoFile.getPreparationConfig())) {
                configs = new ArrayList<>();
            } else {
                configs = PreparationConfig.fromJson(videoFile.getPreparationConfig());
            }
        }
        return configs;
    }

    // Replaces the preparation config with the JSON form of the list. A missing list is rejected,
    // and only a change in the JSON text writes an audit entry.
    @POST
    @Path("preparationConfig")
    @Operation(summary = "Update video file preparation configuration",
        responses = {
            @ApiResponse(responseCode = "200", description = "OK request"),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "408", description = "Preparation configuration took longer than max allowed time.")
    })
    public void updatePreparationConfig(@Parameter(array = @ArraySchema(schema = @Schema(implementation = PreparationConfig.class))) List<PreparationConfig> preparationConfig) {
        if (preparationConfig == null) {
            throw new PssWebApplicationException("mediaErrorPreparationsRequired");
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (videoFile == null) {
                throw notFound();
            }
            if (!videoFile.isLocal()) {
                throw new PssWebApplicationException("videoEditErrorDeviceNotLocal");
            }
            VideoFileAllowedActions actions = getAllowedActions(videoFile);
            if (!actions.canPrepareMedia()) {
                throw new PssWebApplicationException("mediaErrorNoPreparationsPermission");
            }

            String oldPreparation = videoFile.getPreparationConfig();
            String newPreparation = PreparationConfig.toJson(preparationConfig);
            // Audit template: an empty old config with a non-empty new one is CREATED, anything
            // else is UPDATED. Example: old "[a]" to new "[b]" is UPDATED. Identical text writes
            // no audit entry.
            if (!StringUtil.areEqual(oldPreparation, newPreparation)) {
                AuditEntryBuilder builder =
                        AuditEntryBuilder
                                .create(getAuditSession())
                                .withAffectedVideo(videoFile)
                                .withAffectedReportJobSignature("");
                prepareAuditBuilder(builder);
                if (StringUtil.isEmpty(oldPreparation) && StringUtil.isNotEmpty(newPreparation)) {
                    getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_PREPARE_ANNOTATION_CREATED);
                } else {
                    getLogic().auditLogic().logAudit(builder, AuditTemplateType.FOOTAGE_PREPARE_ANNOTATION_UPDATED);
                }
            }
            // The config is stored and committed even when unchanged. Only the audit entry depends
            // on a difference.
            videoFile.setPreparationConfig(newPreparation);
            ctxt.commit();
        }
    }

    // Lists the file's digests, except those created at download signature time.
    @GET
    @Path("digests")
    @HideInWadl
    @Operation(summary = "Returns a list of digests associated with file. If the original file was converted to another format on import," +
            " both the original and the converted digests are returned.",
        responses = {
            @ApiResponse(responseCode = "200",
                description = "Returns the list of digests associated with the video file.",
                content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DigestAdto.class)))),
            @ApiResponse(responseCode = "400",
                description = "Incomplete request"),
            @ApiResponse(responseCode = "401",
                description = "Missing authentication header"),
            @ApiResponse(responseCode = "403",
            description = "Expired or invalid token")
        }
    )
    public List<DigestAdto> getDigests() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(videoFile).canViewMetadata()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            List<FileDigest> videoFileDigests = videoFile.getDigests().stream()
                    .filter(digest -> digest.getWhenCreated() != FileDigest.WhenCreated.DOWNLOAD_SIGNATURE)
                    .collect(Collectors.toList());
            // One DOWNLOAD_ORIGINAL digest means the import converted the file, and this flag is
            // passed to every returned DigestAdto.
            boolean hasConvertedDigest = videoFileDigests.stream()
                    .anyMatch(digest -> digest.getWhenCreated() == FileDigest.WhenCreated.DOWNLOAD_ORIGINAL);
            return videoFileDigests.stream()
                    .map(digest -> new DigestAdto(digest, hasConvertedDigest))
                    .collect(Collectors.toList());
        }
    }

    // Streams the stored file through the inherited downloadFile. dirs is a primitive boolean, so
    // an absent query parameter means false.
    @GET
    @Path("rawfile")
    @Produces("application/octet-stream")
    @Operation(summary = "Download the complete original video file", 
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Video file data",
                            content = @Content(mediaType = "application/octet-stream")),
                    @ApiResponse(responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403",
                            description = "Expired or invalid token or the user does not have sufficient permissions"),
                    @ApiResponse(responseCode = "404",
                            description = "This video file does not exist")})
    public Response downloadRawFile(@QueryParam("dirs") boolean includeDirStructure) {
        return downloadFile(includeDirStructure);
    }

    // Starts a digest check of the stored file, recorded under the caller's audit session, after
    // canVerifyDigest passes.
    @POST
    @Path("verify")
    @Hidden
    public void initiateDigestVerification() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(videoFile).canVerifyDigest()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            getLogic().fileStorageLogic().getFileVerifier().verifyVideoFile(videoFile, getAuditSession());
        }
    }

    // Reports how far playback of this file can reach within its recording, and whether that clip
    // is available, addable to an incident, made only of pre-recordings, still downloading or
    // partly expunged. When asked, it also counts overlapping footage by the same operator.
    @GET
    @Path("recording")
    @HideInWadl
    @Hidden
    @PssPermissionRequired({
            PssPermission.VIDEO_ACCESS_ALL,
            PssPermission.VIDEO_ACCESS_OWNED,
            PssPermission.VIDEO_ACCESS_SHARED,
            PssPermission.VIDEO_ACCESS_SUPERVISED,
            PssPermission.VIDEO_ACCESS_DELETED_ALL,
            PssPermission.VIDEO_ACCESS_DELETED_OWNED,
            PssPermission.VIDEO_ACCESS_DELETED_SHARED,
            PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED})
    public VideoRecordingInfoAdto getRecordingInfo(@QueryParam("countSameOperatorFootage") @Description("If set, look to see if there is any overlapping footage by same operator.") boolean countSameOperatorFootage) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VideoFile videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(videoFile).canViewMetadata()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // Index -1 selects the original media. A file with a recording identifier swaps in
            // every unjoined file of that recording.
            VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(videoFile, -1, false);
            if (videoFile.getRecordingIdentifier() != null) {
                List<VideoFile> recordingVideoFiles = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, null, true);
                clipBuffer = clipBuffer.replaceFiles(recordingVideoFiles);
            }
            PlayableClip playableClip = new PlayableClip(clipBuffer, getVisit(), null, false, false, false);
            // Extending as far as possible decides which files count as part of the clip, and
            // those files drive the flags below.
            playableClip.extendAsFarAsPossible(false);
            List<VideoFile> clipFiles = playableClip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
            DeviceController dc = null;
            boolean canAdd = true;
            boolean isAvailable = true;
            boolean isPrerecordOnly = true;
            boolean isDownloading = false;
            boolean isExpunged = false;
            PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
            // Each clip file updates the flags in this order: unusable content, then expunged,
            // then, only while canAdd is still true, the incident-add permission of
            // non-pre-recording files.
            for (VideoFile clipVf : clipFiles) {
                if (!clipVf.isContentOkay()) {
                    isAvailable = false;
                    if (!isDownloading) {
                        // The device controller is looked up once, from the first unusable file's
                        // device, and reused for later files.
                        if (dc == null) {
                            dc = getLogic().deviceLogic().findDeviceController(clipVf.getDevice());
                        }
                        if (dc != null) {
                            DownloadImpl download = dc.findDownloadForFile(clipVf);
                            // Any one unfinished download for an unusable file sets isDownloading,
                            // and later files skip the download check.
                            if (download != null && !download.isTerminated()) {
                                isDownloading = true;
                            }
                        }
                    }
                } else if (clipVf.getDeletionTimeStamp() != null) {
                    isAvailable = false;
                    isExpunged = true;
                } else if (canAdd && !clipVf.isPreRecording()) {
                    VideoFileAllowedActions allowed = getAllowedActionsSafe(clipVf, null, showPrerecord, this);
                    // getAllowedActionsSafe can return null for a hidden file, and that counts as
                    // not addable instead of 404.
                    canAdd = allowed != null && allowed.canAddToIncident();
                }
                // This file itself is skipped. Example: clip [pre1, this] keeps isPrerecordOnly
                // true, while [this, next] sets it false unless next is a pre-recording.
                if (!ObjectUtil.areEqual(clipVf, videoFile)) {
                    isPrerecordOnly = isPrerecordOnly && clipVf.isPreRecording();
                }
                // Asset info comes from the first local file in clip order.
                if (playAssetInfo == null && clipVf.isLocal()) {
                    playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(clipVf.getParsedAssetInfo());
                }
            }
            int sameOperatorFootageCount = 0;
            if (countSameOperatorFootage && hasPermission(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE)) {
                IncidentVideoClip clip;
                // The whole recording clip is used only when it is addable, available and the
                // caller may use recordings as evidence. Otherwise the search covers just this
                // file's own time span.
                if (canAdd && isAvailable && hasPermission(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE)) {
                    clip = new IncidentVideoClip(playableClip.getBuffer(), getLogic().getServerBundle(), 0, 0);
                } else {
                    clip = new IncidentVideoClip(videoFile.getDevice(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), null, null, null, null, null, Collections.singletonList(videoFile), 0, 0, TrackedExportStatus.NO);
                }
                sameOperatorFootageCount = IncidentResource.findSameOperatorRecordings(this, ctxt, clip).size();
            }
            // The clip spans several files exactly when more than one file is part of it.
            return new VideoRecordingInfoAdto(playableClip.getBuffer().getClipStart(),
                    playableClip.getBuffer().getClipEnd(), 
                    clipFiles.size() > 1,
                    canAdd,
                    isAvailable, isPrerecordOnly, isDownloading, isExpunged, sameOperatorFootageCount, 
                    playAssetInfo);
        }
    }

    // Streams a zip built from the video and original-file records. Access is checked and the
    // generator built inside a read-only context. The zip is written later through a hashing
    // stream, after the context closes.
    @GET
    @Path("signature/report/download")
    @Produces("application/octet-stream")
    @HideInWadl
    @Hidden
    public Response getSecurityZip() {
        Logic logic = getLogic();
        VideoFile videoFile;
        SecurityZipGenerator generator;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            videoFile = ctxt.db.videoFiles.get(videoFileId);
            if (!getAllowedActions(videoFile).canVerifyDigest()) {
                // The 403 is wrapped in the failed-download response so the client receives the
                // download-style error body.
                throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.FORBIDDEN));
            }

            // The original-file record is looked up by the same id as the video file.
            OriginalFile originalFile = ctxt.db.originalFiles.get(videoFileId);
            generator = new SecurityZipGenerator(logic, videoFile, originalFile);
        }

        return createFileDownloadResponse(
                logic.downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), generator::writeZip),
                videoFile.getName() + "-security.zip", AuditTemplateType.VIDEO_SIGNATURE_DOWNLOADED);
    }

    // Returns this file plus the contiguous pre-recordings just before it in its recording, in
    // recording order. When showPrerecord is true, only the file itself is returned.
    private List<VideoFile> getVideoWithPrerecordings(VideoFile videoFile) {
        if (showPrerecord) {
            return Collections.singletonList(videoFile);
        }
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<VideoFile> videoFiles = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(videoFile, null, false);
            int lastIndex = videoFiles.indexOf(videoFile);
            // A file missing from its own recording's list falls back to a one-element list.
            if (lastIndex == -1) {
                return CollectionUtil.list(videoFile);
            }
            int startIndex = lastIndex;
            // lastIndex is exclusive, so files that follow this one are never included.
            lastIndex++;
            // Walk back over the contiguous pre-recordings that lead into this file
            while (startIndex > 0) {
                // Example: with [P1, P2, V, W] and V at index 2, P2 is a pre-recording that V
                // follows, so the start becomes 1. P1 leads into P2 the same way, so the start
                // becomes 0 and the result is [P1, P2, V].
                if (videoFiles.get(startIndex - 1).isPreRecording() && videoFiles.get(startIndex).follows(videoFiles.get(startIndex - 1))) {
                    startIndex--;
                } else {
                    break;
                }
            }
            return videoFiles.subList(startIndex, lastIndex);
        }
    }

    // Same as the two-argument form, but no location entries are given, so the location flags stay
    // unknown.
    private VideoFileAllowedActions getAllowedActions(VideoFile vf) {
        return getAllowedActions(vf, null);
    }

    // Turns every rejection by getAllowedActionsSafe into 404, so callers never receive null.
    private VideoFileAllowedActions getAllowedActions(VideoFile vf, Collection<GeoFixEntry> locationEntries) {
        VideoFileAllowedActions actions = getAllowedActionsSafe(vf, locationEntries, showPrerecord, this);
        if (actions == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return actions;
    }

    // Returns null for a missing, expunged or unusable file, for a pre-recording while
    // showPrerecord is false, and for a file the visit cannot see. Otherwise it returns the full
    // action set, using the server's playback-reason threshold.
    private static VideoFileAllowedActions getAllowedActionsSafe(VideoFile vf, Collection<GeoFixEntry> locationEntries, boolean showPrerecord, PssResource resource) {
        if (vf == null || vf.getDeletionTimeStamp() != null || (vf.isPreRecording() && !showPrerecord) || !vf.isContentOkay()) {
            return null;
        }

        VideoFileAllowedActions actions =
                buildAllowedActions(vf, resource.getVisit(), showPrerecord, locationEntries, vf.canViewFile(),
                        resource.getLogic().getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
        return actions.isVisible() ? actions : null;
    }

    // Skips every pre-check in getAllowedActionsSafe, with prerecordings hidden, no location data
    // and canViewFile set to false. Callers must already know the file is visible.
    public static VideoFileAllowedActions getAllowedActionsForVisibleVideo(VideoFile vf, PssVisit visit, Logic logic) {
        return buildAllowedActions(vf, visit, false, null, false,
                logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
    }

     // When locationEntries is null, both location flags stay null, meaning not loaded. Otherwise
     // only entries within the file's start and end times count. hasLocations is true if any entry
     // falls in range, and allUserLocations is true only if every in-range entry is a user entry.
     public static VideoFileAllowedActions buildAllowedActions(VideoFile vf, PssVisit visit, boolean showPrerecord, Collection<GeoFixEntry> locationEntries, boolean canViewFile, Instant playbackReasonRequiredThreshold) {
        Boolean hasLocations = null;
        Boolean allUserLocations = null;
        if (locationEntries != null) {
            hasLocations = false;
            for (GeoFixEntry entry : locationEntries) {
                // Example: entries only outside the file's time span give hasLocations false and
                // allUserLocations false. In-range entries that are all user entries give true and
                // true.
                if (entry.getTimeStamp().before(vf.getStartTimeStamp()) || entry.getTimeStamp().after(vf.getEndTimeStamp())) {
                    continue;
                }
                hasLocations = true;
                if (!entry.isUserEntry()) {
                    // The first in-range entry that is not a user entry settles both flags, so the
                    // loop stops early.
                    allUserLocations = false;
                    break;
                }
            }
            if (allUserLocations == null) {
                allUserLocations = hasLocations;
            }
        }
        return new VideoFileAllowedActions(vf, visit, showPrerecord, hasLocations, allUserLocations, canViewFile, playbackReasonRequiredThreshold);
    }
}
