/*
 * Serves the /videos REST resource. Searches are answered by turning query parameters, or a
 * subscription body, into a VideoFileFilter, writing a search audit entry, running a paged query
 * and converting the visible results into VideoFileAdto objects. Other endpoints register live
 * feed subscriptions, create import records for media uploaded later, hand out per-video,
 * saved-search and custom-field sub-resources, and queue moves of stored files between file
 * spaces. The only per-instance state is the showPrerecord flag, which is set only through the "p"
 * sub-resource and flows into every filter and DTO built by that instance. Filters are built in
 * one read-only Hibernate context, which is closed before the query opens another.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.filestore.FileMoveBackgroundTask;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.videos.VideoFileLifecycleManager;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.logic.videos.VideoFileUpdaterImpl;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateAvailableVideoSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.api.dto.VideoFileOrderAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFilesSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoMoveFileSpaceRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoUploadResultAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.spring.SpringDependencyResolver;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.FileUtil;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Root resource mounted at /videos; every method inherits the class-level permission list unless
 * it declares its own PssPermissionRequired.
 */
@Controller
@Path("/videos")
@Tag(name = "Videos")
@IncludeInWadl
@IncludeInOpenApi
@Description(title = "Video Files", value = "The video files resource represents individual video files in the system, and can be used to import videos or to retrieve information about them.")
@PssPermissionRequired({
  PssPermission.VIDEO_ACCESS_ALL,
  PssPermission.VIDEO_ACCESS_OWNED,
  PssPermission.VIDEO_ACCESS_SHARED,
  PssPermission.VIDEO_ACCESS_SUPERVISED,
  PssPermission.VIDEO_ACCESS_DELETED_ALL,
  PssPermission.VIDEO_ACCESS_DELETED_OWNED,
  PssPermission.VIDEO_ACCESS_DELETED_SHARED,
  PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED
})
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class VideoFilesResource extends PssRootResource {
  // Accepted values of the "order" parameter, compared after lower-casing. "record" and
  // "record_desc" both give newest-first recording order.
  public static final String ORDER_RECORD_DESC_OLD = "record";
  public static final String ORDER_RECORD_DESC = "record_desc";
  public static final String ORDER_RECORD_ASC = "record_asc";
  public static final String ORDER_DOWNLOAD = "download";
  
  // Used when a caller sends a limit of zero or less; a positive limit is passed through as is, so
  // this is a default and not a cap.
  private static final int MAX_FETCH_SIZE = 100;
  // Supplies collaborators per request (audit logger, video providers, updaters) instead of
  // holding them in fields.
  private final DependencyResolver dependencyResolver;
  // Not final, because the Spring constructor never assigns it, which leaves it false; only the
  // private constructors set it.
  private boolean showPrerecord;
  
  // Used only through the one-argument private constructor, which the "p" sub-resource calls to
  // build a pre-recording view.
  private VideoFilesResource(DependencyResolver dependencyResolver, boolean showPrerecord) {
    this.dependencyResolver = dependencyResolver;
    this.showPrerecord = showPrerecord;
  }
  
  // Builds its own SpringDependencyResolver, because the "p" sub-resource is created directly with
  // new and not by Spring, so it has no injected resolver.
  private VideoFilesResource(boolean showPrerecord) {
    this(new SpringDependencyResolver(), showPrerecord);
  }
  
  @Autowired
  public VideoFilesResource(DependencyResolver dependencyResolver) {
    this.dependencyResolver = dependencyResolver;
  }
  
  @Path("/savedSearch")
  public VideoFilesSavedSearchResource savedSearch() {
    return new VideoFilesSavedSearchResource(getResourceContext(), dependencyResolver.getInstanceOf(
      AuditLogger.class));
  }
  
  @Path("p")
  @HideInWadl
  @Hidden
  public VideoFilesResource getPrerecordViewOfVideos() {
    // Callers without VIEW_PRERECORDINGS get 403 before any pre-recording view is created.
    if (!hasPermission(PssPermission.VIEW_PRERECORDINGS)) {
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    VideoFilesResource result = new VideoFilesResource(true);
    // Copies this request's resource context into the new instance so that visit, logic and
    // permission lookups keep working there.
    result.setResourceContext(this);
    return result;
  }
  
  @GET
  @Description("Reads all videos in the system, filtered by user permissions and optionally by query parameters.")
  @Operation(
    summary = "Reads all videos in the system, filtered by user permissions and optionally by query parameters.",
    responses = {
      @ApiResponse(
        responseCode = "200",
        description = "Video files",
        content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = VideoFileAdto.class)))
      ),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "408", description = "Video Files took longer than max allowed time."), })
  public List<VideoFileAdto> getList(
      @QueryParam("start") @Parameter(description = "Limit to videos ending on or after this time") Long start,
      @QueryParam("end") @Parameter(description = "Limit to videos starting on or before this time") Long end,
      @QueryParam("limit") @Parameter(description = "Maximum number of results to return") int limit,
      @QueryParam("continueFrom") @Parameter(description = "Id of video to continue returning results from - use in conjunction with limit to page through results") long continueFromId,
      @QueryParam("owner") @Parameter(description = "Limit to videos owned by users with one of these usernames") List<String> ownerNames,
      @QueryParam("operator") @Parameter(description = "Limit to videos recorded by operators with one of these usernames") List<String> operatorNames,
      @QueryParam("device") @Parameter(description = "Limit to videos recorded on devices with one of these names") List<String> deviceNames,
      @QueryParam("incidentStatus") @Parameter(description = "If true, limit to videos attached to incidents; if false, limit to videos not attached to incidents") Boolean incidentStatus,
      @QueryParam("urn") @Parameter(description = "Limit to the video with this unique resource name or recording UUID. This parameter refers to \"Video ID\" in the Web UI") String urn,
      @QueryParam("recordingUuid") @Parameter(description = "Is an ID which identifies a specific recording. If a single long recording is split into multiple files, all the files will have the same Recording ID. This parameter refers to \"Recording ID\" in the Web UI") String recordingUuid,
      @QueryParam("owned") @Parameter(description = "Limit to videos owned by the current user") boolean owned,
      @QueryParam("shared") @Parameter(description = "Limit to videos shared to the current user") boolean shared,
      @QueryParam("supervised") @Parameter(description = "Limit to videos owned by users supervised by the current user") boolean supervised,
      @QueryParam("thumbnail") @Parameter(description = "If set to GALLERY or SINGLE, include a link to a resource to access a thumb image for this video") ThumbnailMode thumbnailMode,
      @QueryParam("includeLive") @DefaultValue("true") @Parameter(description = "Include video records whose media files have not been marked for deletion.") boolean includeLive,
      @QueryParam("includeDeleted") @Parameter(description = "Include video records whose media files have been marked for deletion.") boolean includeDeleted,
      @QueryParam("includeUnbookmarked") @DefaultValue("true") @Parameter(description = "Include videos that have not been bookmarked during recording.") boolean includeUnbookmarked,
      @QueryParam("includeNoLocation") @DefaultValue("true") @Parameter(description = "Include videos that have no location data.") boolean includeNoLocation,
      @QueryParam("order") @Parameter(description = "How to order the results: 'record' to order by recording time, 'download' to order by download time.  By default, videos will be ordered by recording time.") String orderStr,
      @QueryParam("lat") @Parameter(description = "Latitude of target for location-based search") Double locLat,
      @QueryParam("lng") @Parameter(description = "Longitude of target for location-based search") Double locLng,
      @QueryParam("radius") @Parameter(description = "Distance from target (in metres) for location-based search") Double locRadius,
      @QueryParam("onlySharedVideos") @Parameter(description = "Limit to videos that have been shared with the user") boolean onlySharedVideos,
      @QueryParam("downloadLocation") @Parameter(description = "Location from which video was downloaded.") List<String> downloadLocation,
      @QueryParam("advancedFilter") @Parameter(description = "Advanced search expression.") String advancedFilter,
      @QueryParam("detailed") @Parameter(description = "Include detailed video properties.") boolean detailed,
      @QueryParam("mgroupid") String mgroupid,
      @QueryParam("searchAs") @Parameter(description = "Search as a specific user.") String searchAs,
      @QueryParam("text") String text,
      @QueryParam("deletedNextDays") @Parameter(description = "Number of days left for the video to be be deleted.") Double deletedNextDays,
      @QueryParam("importSignature") @Parameter(description = "Import signature associated with the imported asset.") String importSignature,
      @QueryParam("newlyShared") @Parameter(description = "Search videos recently shared with the logged in user.") boolean newlyShared,
      @QueryParam("newlyOwned") @Parameter(description = "Search videos recently owned by the logged in user.") boolean newlyOwned,
      @QueryParam("newlyDownloaded") @Parameter(description = "Search videos recently downloaded by the logged in user.") boolean newlyDownloaded,
      @QueryParam("includeRedacted") @Parameter(description = "Include redacted media.") boolean includeRedacted,
      @QueryParam("includeRoutineRecording") @Parameter(description = "Include routine media.") boolean includeRoutineRecording,
      @QueryParam("transcriptTextContains") @Parameter(description = "Return videos with transcript containing the following string.") String transcriptTextContains,
      @QueryParam("audioOnly") @Parameter(description = "Search only audio only media") boolean audioOnly,
      @QueryParam("minDuration") @Parameter(description = "Search media with a minimum duration") Integer minDuration,
      @QueryParam("maxDuration") @Parameter(description = "Search media with a maximum duration") Integer maxDuration,
      @QueryParam("minRecordingDuration") @Parameter(description = "Search media which is part of a recording with a minimum duration") Integer minRecordingDuration,
      @QueryParam("maxRecordingDuration") @Parameter(description = "Search media which is part of a recording with a maximum duration") Integer maxRecordingDuration) {
    // Rejects location, scheduled-deletion and transcript filters that the caller has no
    // permission to use, before any database work starts.
    checkPreconditionsForFiltering(locLat, locLng, deletedNextDays, transcriptTextContains);
    
    // A missing or zero limit becomes 100, e.g. limit=0 → 100, limit=250 → 250.
    limit = sanitizeLimit(limit);
    
    // Media custom field set, used both for custom-field query parameters and for free-text
    // search.
    CustomFieldSet cfSet = getCustomFieldSet();
    
    final VideoFileFilter.Builder builder;
    final UserPermissionProvider provider;
    // This context only covers building the filter; it closes before the user-stats lookup and the
    // search, which open their own.
    try (PssHibernateThreadContext readOnlyContext = getLogic().getReadOnlyContext()) {
      // Widens the requested window by five seconds on each side, e.g. start=1000000 ms becomes
      // 995000 ms and end=2000000 ms becomes 2005000 ms.
      Date startDate = DateUtil.plusMillis(dateTimeFromLong(start), -5000L);
      Date endDate = DateUtil.plusMillis(dateTimeFromLong(end), 5000L);
      
      // With searchAs set, this provider stands for the impersonated user, so the restricted and
      // bookmark permission checks in the builder are made against it.
      provider = this.getVisitOrImpersonateUserProvider(searchAs);
      builder = new VideoFileFilter.Builder(provider, getLogic().getServerBundle())
          .setStart(startDate)
          .setEnd(endDate)
          .setOperators(sanitizeUsersAndGroupsFromNamesWithWildcard(operatorNames))
          .setOwners(sanitizeUsersAndGroupsFromNamesWithWildcard(ownerNames))
          .setDevices(sanitizeDevicesFromWildcards(deviceNames))
          .setIncidentStatus(incidentStatus)
          .setAvailableOnly(true)
          .setUrn(sanitizeUrn(urn))
          .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
          .setIncludeLive(includeLive)
          .setIncludeDeleted(includeDeleted)
          .setOwned(owned)
          .setShared(shared)
          .setSupervised(supervised)
          .setIncludePreRecordings(showPrerecord)
          .setIncludeUnbookmarked(hasPermission(PssPermission.VIDEO_SEARCH_BOOKMARKED, provider) ? includeUnbookmarked : true)
          .setLocation(locLat != null && locLng != null ? new GeoLocation(locLat, locLng) : null, locRadius)
          .setIncludeNoLocation(includeNoLocation)
          .setOnlySharedVideos(onlySharedVideos)
          .setDownloadLocation(downloadLocation)
          .setCustomFields(cfSet, CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, CustomFieldResourceUtil.getCustomFieldQueryParams(this)))
          .setAdvancedFilter(parseAdvancedFilter(advancedFilter), advancedFilter)
          .setText(text, cfSet)
          .setRecordingUuid(sanitizeUuid(recordingUuid))
          .setDeletedNextDays(deletedNextDays)
          .setImportSignature(importSignature)
          .setNewlyShared(newlyShared)
          .setNewlyOwned(newlyOwned)
          .setNewlyDownloaded(newlyDownloaded)
          .setIncludeRedacted(includeRedacted)
          .setIncludeRoutineRecording(includeRoutineRecording)
          .setAudioOnly(audioOnly)
          .setMinDuration(minDuration)
          .setMaxDuration(maxDuration)
          .setMinRecordingDuration(minRecordingDuration)
          .setMaxRecordingDuration(maxRecordingDuration)
          .setTranscriptTextContains(transcriptTextContains);
    }
    // User stats are looked up only when one of the "newly" filters needs them (in a writable context of their own).
    if (newlyShared || newlyOwned || newlyDownloaded) {
      // Recent-activity filters need the logged-in user's stats, and these are looked up outside
      // the read-only context that has just been closed.
      builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
    }
    
    // The builder supplies both the filter and the audit string, so the audit text describes the
    // same criteria the query uses.
    VideoFileFilter filter = builder.build();
    // Parsed before the audit entry, so an unknown order string gives 400 and no search audit
    // entry is written.
    VideoFileSortOrder order = sanitizeVideoFileSortOrder(orderStr);
    addSearchAuditEntry(builder.createAuditString());
    
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      // The deletion policy from the current settings goes into the query together with the
      // filter, page size and continuation id.
      List<VideoFile> videos = findVideos(ctxt, filter, order, limit, continueFromId, getLogic().settingsLogic().getSettings().getDeletionPolicy());
      // The same field set is looked up again for rendering; detailed controls asset info, and
      // there is no verification result, location list or thumbnail offset for list results.
      return createVideoJson(videos, getMediaGroup(mgroupid), getCustomFieldSet(), getVisit(), detailed, null, null,
          thumbnailMode, null, showPrerecord, getLogic(), getResponseMediaCookieTarget(), getLocale());
    }
  }
  
  // Each check answers 401 with a plain-text reason. The location check applies only when both
  // coordinates are given, and the transcript check only for a non-empty string.
  private void checkPreconditionsForFiltering(Double locLat, Double locLng, Double deletedNextDays,
      String transcriptTextContains) {
    // Unlike the builder's checks, these permissions are checked for the visit, not for the
    // searchAs provider.
    if (!hasPermission(PssPermission.VIDEO_SEARCH_LOCATION) && locLat != null && locLng != null) {
      throw new WebApplicationException(
        Response.status(Response.Status.UNAUTHORIZED).entity("No permission to search by location").build());
    }
    if (!hasPermission(PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE) && deletedNextDays != null) {
      throw new WebApplicationException(
        Response.status(Response.Status.UNAUTHORIZED).entity("No permission to search by scheduled deletion date").build());
    }
    if (!hasPermission(PssPermission.VIDEO_SEARCH_ASSISTED_TRANSCRIPTION) && StringUtil.isNotEmpty(transcriptTextContains)) {
      throw new WebApplicationException(
          Response.status(Response.Status.UNAUTHORIZED).entity("No permission to search by transcript").build());
    }
  }

  // Looks the MEDIA family up again on each call instead of caching it.
  private CustomFieldSet getCustomFieldSet() {
    return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
  }
  
  @Path("/{videoId:\\d+}")
  public VideoFileResource getRecordingResource(@PathParam("videoId") long videoId) {
    // An id of 0 yields no sub-resource; any other id gets a VideoFileResource wired with freshly
    // resolved collaborators and the current pre-recording flag.
    if (videoId != 0) {
      VideoFileProvider videoFileProvider = dependencyResolver.getInstanceOf(VideoFileProvider.class);
      VideoFileUpdaterImpl videoFileUpdater = dependencyResolver.getInstanceOf(VideoFileUpdaterImpl.class);
      VideoFileLifecycleManager videoFileLifecycleManager = dependencyResolver.getInstanceOf(VideoFileLifecycleManager.class);
      AuditLogger auditLogger = dependencyResolver.getInstanceOf(AuditLogger.class);
      return new VideoFileResource(getResourceContext(), videoFileProvider, videoFileUpdater, videoFileLifecycleManager, auditLogger, videoId, showPrerecord);
    }
    return null;
  }
  
  @Path("/customFields")
  @Hidden
  public CustomFieldsResource getCustomFields() {
    // Exposes the media custom field definitions under /videos/customFields.
    return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.MEDIA);
  }
  
  @Path("/playbackReasonFields")
  @Hidden
  public CustomFieldsResource getPlaybackReasonFields() {
    // Exposes the playback-reason custom fields, a separate family from the media fields.
    return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.PLAYBACK_REASON);
  }

  @POST
  @Path("import")
  @PssPermissionRequired(PssPermission.VIDEO_IMPORT)
  @Description(
    value = "Create a new Video record and return the details.  Once created, upload the file by posting to /api-upload/video/[id], where [id] is the id field returned in the video details.  The upload post MUST set the Content-Length http header.",
    target = "method")
  @Operation(
    summary = "Create a new Video record and return the details.  Once created, upload the file by posting to /api-upload/video/[id], where [id] is the id field returned in the video details.  The upload post MUST set the Content-Length http header.",
    responses = {
      @ApiResponse(
        responseCode = "200",
        description = "Video upload results",
        content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoUploadResultAdto.class))
      ),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "408", description = "Video upload result took longer than max allowed time."), })
  public VideoUploadResultAdto createImport(VideoUploadMetadataAdto data) {
    // A missing body is rejected before any field is read.
    if (data == null) {
      throw noData();
    }
    // At least one of deviceLongId or deviceName is needed, because the device lookup and the
    // optional device creation use only these two.
    if (StringUtil.isEmpty(data.deviceLongId) && StringUtil.isEmpty(data.deviceName)) {
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No deviceLongId or deviceName").build());
    }
    // The file type and the licence check both work on the sanitised name, so the raw name is not
    // used for them.
    String fileName = FileUtil.sanitizeFilename(data.fileName);
    if (StringUtil.isEmpty(fileName)) {
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No fileName").build());
    }
    PssFileType fileType = PssFileType.fromFileName(fileName);
    // Non-media files are rejected with 400; the message sends users to the asset import tool only
    // when that feature is licensed.
    if (!fileType.isMedia()) {
      String responseMessage;
      if (PssOptionalFeature.hasAssetImport()) {
        responseMessage = "You must use the Asset Import tool to import this kind of file";
      } else {
        responseMessage = "Not a valid file type";
      }
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(responseMessage).build());
    }
    // PSS files are always accepted, any other media requires the import licence
    final boolean isPssFile = fileType == PssFileType.PSS || (fileType == PssFileType.MP4 && fileName.toUpperCase().startsWith("PSS-"));
    // A missing import licence gives 401 with the errorNoLicence key and the IMPORT feature.
    if (!isPssFile && !PssOptionalFeature.hasImport()) {
      throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.IMPORT);
    }
    // A missing start time defaults to now and is written back into the DTO, so the audit entry's
    // timestamp uses it too.
    if (data.startTime == null) {
      data.startTime = new Date();
    }
    Device device;
    final PssUserOrGroup operator;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      // An explicit operator must resolve to a user; a group is rejected with
      // errorOperatorIsGroup. Without one, the logged-in user becomes the operator.
      if (data.operator != null) {
        operator = this.sanitizeUserFromDto(data.operator, false, "errorOperatorIsGroup");
      } else {
        operator = this.getLoggedInPssUser();
      }
      if (operator == null) {
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No operator").build());
      }
      // Find device
      device = !StringUtil.isEmpty(data.deviceLongId) ? ctxt.db.devices.find(data.deviceLongId)
          : null;
      if (device == null && !StringUtil.isEmpty(data.deviceName)) {
        final List<Device> devices = ctxt.db.devices.findByDisplayId(data.deviceName);
        if (!devices.isEmpty()) {
          device = devices.get(0);
        }
      }
    }
    // Auto-creation fills each identifier from the other when it is null, e.g. only deviceName
    // "Cam7" gives a device whose id and name are both "Cam7".
    if (device == null && data.createDeviceIfMissing) {
      // Create a device if required
      DeviceMetadata deviceMetadata = new DeviceMetadata(data.deviceLongId != null ? data.deviceLongId : data.deviceName
          , data.deviceName != null ? data.deviceName : data.deviceLongId, 0, false);
      device = getLogic().configureDevice(deviceMetadata);
    }
    // Reached when no device was found and creation was not requested, or when configureDevice
    // returned null.
    if (device == null) {
      throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Failed to find device").build());
    }
    // A one-element array, because the lambda cannot assign a local variable; it records what the
    // updater's callback saw.
    final boolean[] proceed = new boolean[] {false};
    final VideoFileUpdater videoFileUpdater = dependencyResolver.getInstanceOf(VideoFileUpdater.class);
    // The callback stores in proceed[0] whether the record's content was not yet okay when the
    // updater called it, and returns that same flag to the updater.
    final VideoFile vf = videoFileUpdater.saveOrUpdateForImportedFile(device, fileName, operator, data.startTime, data.endTime, false, null, (vf1) -> {
      proceed[0] = !vf1.isContentOkay();
      return proceed[0];
    });
    // The import audit entry is written only if the callback ran and saw content that was not
    // okay; otherwise no entry is written.
    if (proceed[0]) {
      addAuditEntry(data, device, vf);
    }
    // The third flag is true only when the content is okay and a deletion time stamp is already
    // set.
    return new VideoUploadResultAdto(vf.getId(), vf.isContentOkay(), vf.isContentOkay() && vf.getDeletionTimeStamp() != null);
  }
  
  @GET
  @Path("video-order")
  @PssPermissionRequired
  @Operation(
    summary = "Order Video file list",
    responses = {
      @ApiResponse(
        responseCode = "200",
        description = "Video file order",
        content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileOrderAdto.class))
      ),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "408", description = "Video file order took longer than max allowed time."), })
  public VideoFileOrderAdto getVideoFileOrder() {
    VideoFileOrderAdto adto = new VideoFileOrderAdto();
    adto.order = getLogic().getSettings().get().getDashboardVideoOrderByMode();
    return adto;
  }

  // The entry's timestamp is the import's start time, not the time of logging, and the affected
  // user is the audit user rather than the operator.
  private void addAuditEntry(VideoUploadMetadataAdto data, Device device, VideoFile vf) {
    final AuditLogger auditLogger = dependencyResolver.getInstanceOf(AuditLogger.class);
    auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withTimestamp(data.startTime).withAffectedVideo(vf)
        .withAffectedUserOrGroup(this.getAuditUser()).withAffectedDevice(device), AuditTemplateType.VIDEO_IMPORT_FILE_METADATA, data.fileName);
  }
  
  @POST
  @Path("subscribe")
  @Produces("application/json")
  @HideInWadl
  @Hidden
  public CreateSubscriptionResponseAdto subscribe(VideoFilesSubscriptionAdto data) {
    if (data == null) {
      throw noData();
    }
    // Treat null as true
    data.includeNoLocation = data.includeNoLocation == null || data.includeNoLocation;
    
    // Resolves the feed named by the body before any filter work.
    FeedController controller = getFeedController(data.feedId);
    
    // Same default as the list endpoint: a limit of zero or less becomes 100.
    int limit = sanitizeLimit(data.limit);
    
    // Same five-second widening as getList; these dates are used only when no saved search is
    // given.
    Date startDate = DateUtil.plusMillis(data.start, -5000L);
    Date endDate = DateUtil.plusMillis(data.end, 5000L);
    
    CustomFieldSet cfSet = getCustomFieldSet();
    
    // Permission checks inside the builder use this provider, so searchAs changes what restricted
    // content is included.
    UserPermissionProvider provider = this.getVisitOrImpersonateUserProvider(data.searchAs);
    VideoFileFilter.Builder builder = new VideoFileFilter.Builder(provider,getLogic().getServerBundle());
    
    if (null != data.savedSearchId) {
      // With a saved search, every criterion comes from the saved filter, its start and end are
      // used without widening, and the body's own criteria are ignored.
      VideoFilesSubscriptionAdto dataFromSavedSearch = getSavedSearchData(data.savedSearchId);
      
      builder
        .setStart(dataFromSavedSearch.start)
        .setEnd(dataFromSavedSearch.end)
        .setOwners(sanitizeUsersAndGroupsFromNamesWithWildcard(dataFromSavedSearch.ownerNames))
        .setOperators(sanitizeUsersAndGroupsFromNamesWithWildcard(dataFromSavedSearch.operatorNames))
        .setDevices(sanitizeDevicesFromWildcards(dataFromSavedSearch.deviceNames))
        .setIncidentStatus(dataFromSavedSearch.incidentStatus)
        .setAvailableOnly(true)
        .setUrn(sanitizeUrn(dataFromSavedSearch.urn))
        .setIncludeUnbookmarked(dataFromSavedSearch.includeUnbookmarked == null || dataFromSavedSearch.includeUnbookmarked)
        .setIncludeLive(dataFromSavedSearch.includeLive == null || dataFromSavedSearch.includeLive)
        .setIncludeDeleted(dataFromSavedSearch.includeDeleted)
        .setOwned(dataFromSavedSearch.owned)
        .setShared(dataFromSavedSearch.shared)
        .setSupervised(dataFromSavedSearch.supervised)
        .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
        .setLocation(GeoLocationAdto.toLocation(dataFromSavedSearch.location), dataFromSavedSearch.radius)
        .setIncludeNoLocation(dataFromSavedSearch.includeNoLocation)
        .setOnlySharedVideos(dataFromSavedSearch.onlySharedVideos)
        .setDownloadLocation(dataFromSavedSearch.downloadLocation)
        .setCustomFields(cfSet, parseCustomFieldValues(cfSet, dataFromSavedSearch.customValues))
        .setAdvancedFilter(parseAdvancedFilter(dataFromSavedSearch.advancedFilter),
          dataFromSavedSearch.advancedFilter)
        .setText(dataFromSavedSearch.text, cfSet)
        .setRecordingUuid(sanitizeUuid(dataFromSavedSearch.recordingUuid))
        .setDeletedNextDays(dataFromSavedSearch.deletedNextDays)
        .setImportSignature(dataFromSavedSearch.importSignature)
        .setNewlyShared(dataFromSavedSearch.newlyShared)
        .setNewlyOwned(dataFromSavedSearch.newlyOwned)
        .setNewlyDownloaded(dataFromSavedSearch.newlyDownloaded)
        .setIncludeRedacted(dataFromSavedSearch.includeRedacted)
        .setIncludeRoutineRecording(dataFromSavedSearch.includeRoutineRecording)
        .setAudioOnly(dataFromSavedSearch.audioOnly)
        .setMinDuration(dataFromSavedSearch.minDuration)
        .setMaxDuration(dataFromSavedSearch.maxDuration)
        .setMinRecordingDuration(dataFromSavedSearch.minRecordingDuration)
        .setMaxRecordingDuration(dataFromSavedSearch.maxRecordingDuration)
        .setTranscriptTextContains(dataFromSavedSearch.transcriptTextContains);
    } else {
      // Body-driven branch; this branch alone sets pre-recording inclusion and looks up the user
      // stats that the recent-activity flags need.
      builder
        .setStart(startDate)
        .setEnd(endDate)
        .setOwners(sanitizeUsersAndGroupsFromNamesWithWildcard(data.ownerNames))
        .setOperators(sanitizeUsersAndGroupsFromNamesWithWildcard(data.operatorNames))
        .setDevices(sanitizeDevicesFromWildcards(data.deviceNames))
        .setIncidentStatus(data.incidentStatus)
        .setAvailableOnly(true)
        .setUrn(sanitizeUrn(data.urn))
        .setIncludeUnbookmarked(data.includeUnbookmarked == null || data.includeUnbookmarked)
        .setIncludeLive(data.includeLive == null || data.includeLive)
        .setIncludeDeleted(data.includeDeleted)
        .setOwned(data.owned)
        .setShared(data.shared)
        .setSupervised(data.supervised)
        .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED, provider))
        .setIncludePreRecordings(showPrerecord)
        .setLocation(GeoLocationAdto.toLocation(data.location), data.radius)
        .setIncludeNoLocation(data.includeNoLocation)
        .setOnlySharedVideos(data.onlySharedVideos)
        .setDownloadLocation(data.downloadLocation)
        .setCustomFields(cfSet, parseCustomFieldValues(cfSet, data.customValues))
        .setAdvancedFilter(parseAdvancedFilter(data.advancedFilter), data.advancedFilter)
        .setText(data.text, cfSet)
        .setRecordingUuid(sanitizeUuid(data.recordingUuid))
        .setDeletedNextDays(data.deletedNextDays)
        .setImportSignature(data.importSignature)
        .setNewlyShared(data.newlyShared)
        .setNewlyOwned(data.newlyOwned)
        .setNewlyDownloaded(data.newlyDownloaded)
        .setIncludeRedacted(data.includeRedacted)
        .setIncludeRoutineRecording(data.includeRoutineRecording)
        .setAudioOnly(data.audioOnly)
        .setMinDuration(data.minDuration)
        .setMaxDuration(data.maxDuration)
        .setMinRecordingDuration(data.minRecordingDuration)
        .setMaxRecordingDuration(data.maxRecordingDuration)
        .setTranscriptTextContains(data.transcriptTextContains);
      // Stats are fetched only when one of the recent-activity flags is set.
      if (data.newlyShared || data.newlyOwned || data.newlyDownloaded) {
        builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
      }
    }
    
    VideoFileFilter filter = builder.build();
    // Subscriptions are audited like searches, with the filter's own audit text.
    addSearchAuditEntry(builder.createAuditString());
    
    // The factory receives the subscription token and captures the filter, the sort order, the
    // limit, the body's thumbnail settings and this request's visit, logic and locale.
    VideoFileSubscription subscription = FeedLogicSubscription.create(token -> new VideoFileSubscription(token, controller, filter, sanitizeVideoFileSortOrder(data.order),
        limit, data.fixedLength, data.thumbnail, data.thumbnailOffset, false, showPrerecord, getLogic(), getVisit(), getMediaGroup(data.mgroupid), getLocale()));
    // The subscription is added to the controller before its id is returned, so a later fetchMore
    // can find it.
    controller.addSubscription(subscription);
    return new CreateSubscriptionResponseAdto(subscription.getId());
  }
  
  // An unknown saved-search id gives 404; the caller then uses the stored filter DTO as if it were
  // a subscription body.
  private VideoFilesSubscriptionAdto getSavedSearchData(long savedSearchId) {
    VideoFileSavedSearch savedSearch;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      savedSearch = ctxt.db.videoFileSavedSearches.get(savedSearchId);
      if (savedSearch == null) {
        throw new WebApplicationException(Response.Status.NOT_FOUND);
      }
    }
    return savedSearch.getFilter();
  }

  // Empty text means no advanced filter. Any other text is parsed against the media custom fields,
  // keeping only fields the caller may read.
  private Expression parseAdvancedFilter(String advancedFilter) {
    if (StringUtil.isEmpty(advancedFilter)) {
      return null;
    }
    CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
    try {
      return ExpressionParser.parse(advancedFilter, cfSet, canReadFieldPredicate(),
          ExpressionParser.ProcessType.MEDIA_SEARCH, getLocale());
    } catch (ExpressionException e) {
      // Parse failures become an errorAdvancedFilter response carrying the parser message and the
      // annotated source.
      throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
    }
  }

  // Null or empty lists give null, meaning no custom-field criteria; other lists are checked
  // against the field set for the current visit.
  private Map<CustomField, Variant.Pair> parseCustomFieldValues(CustomFieldSet cfSet,
      List<CustomFieldValueAdto> customFieldValues) {
    if (customFieldValues == null || customFieldValues.isEmpty()) {
      return null;
    }
    return CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, customFieldValues);
  }
  
  // Body for fetchMore; the feed id comes from the inherited request type, and subscriptionId
  // picks the subscription within that feed.
  public static class VideoFilesFetchMoreAdto extends CreateSubscriptionRequestAdto {
    public int subscriptionId;
    public int limit;
  }
  
  @POST
  @Path("fetchMore")
  @HideInWadl
  @Hidden
  @Produces("application/json")
  public CreateSubscriptionResponseAdto fetchMore(VideoFilesFetchMoreAdto data) {
    if (data == null) {
      throw noData();
    }
    FeedController controller = getFeedController(data.feedId);
    // The lookup is typed, so an id in this feed that belongs to a different subscription class is
    // expected to come back null.
    VideoFileSubscription subscription = controller.findSubscription(data.subscriptionId, VideoFileSubscription.class);
    
    // Unknown ids give 400 rather than 404.
    if (subscription == null) {
      throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Subscription not found").build());
    }
    
    // A limit of zero or less again becomes 100.
    int limit = sanitizeLimit(data.limit);
    subscription.fetchMore(limit);
    return new CreateSubscriptionResponseAdto(subscription.getId());
  }
  
  /**
   * Subscribes to availability of the video file with the given recording id and index.
   */
  @POST
  @Path("subscribeAvailable")
  @HideInWadl
  @Hidden
  public CreateSubscriptionResponseAdto createAvailableSubscription(CreateAvailableVideoSubscriptionRequestAdto data) {
    // Both the body and its recordingId are required; index is read as given.
    if (data == null || data.recordingId == null) {
      throw badRequest("missing data");
    }
    FeedController controller = getFeedController(data.feedId);
    
    VideoFileFilter vff = new VideoFileFilter();
    // A malformed recordingId makes UUID.fromString throw IllegalArgumentException, which this
    // method does not catch.
    vff.recordingId = UUID.fromString(data.recordingId);
    vff.recordingIndex = data.index;
    // Watches only local files that are available, matched by recording id and index within that
    // recording.
    vff.availableOnly = true;
    vff.includeRemote = false;
    
    // Unlike subscribe, no search audit entry is written and no user filter is applied to this
    // subscription.
    VideoAvailableSubscription subscription = FeedLogicSubscription.create(token -> new VideoAvailableSubscription(token, controller, vff));
    controller.addSubscription(subscription);
    return new CreateSubscriptionResponseAdto(subscription.getId());
  }
  
  @GET
  @Path("byId")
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
    PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED
  })
  public VideoFileAdto getVideoByURN(@QueryParam("urn") @Parameter(description = "Limit to the video with this unique resource name or recording UUID. This parameter refers to \"Video ID\" in the Web UI") String urn,
                                     @QueryParam("thumbnailOffset") @Parameter(description = "Where in the video should the thumbnail image be taken (in seconds)") Double thumbnailOffset,
                                     @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode,
                                     @QueryParam("mgroupid") String mgroupid) {
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      final VideoFile videoFile = ctxt.db.videoFiles.getByUrn(urn);
      return VideoFileResource.getVideo(videoFile, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
    }
  }
  
  @GET
  @Path("byMediaUuid")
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
    PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED
  })
  public VideoFileAdto getVideoByMediaUuid(@QueryParam("id") @Parameter(description = "Find video with the (optionally given) media UUID; only auto-imported videos will have this identifier") String id,
                                           @QueryParam("thumbnailOffset") @Parameter(description = "Where in the video should the thumbnail image be taken (in seconds)") Double thumbnailOffset,
                                           @QueryParam("thumbnailMode") @DefaultValue("SINGLE") ThumbnailMode thumbnailMode,
                                           @QueryParam("mgroupid") String mgroupid) {
    // The outer try also covers getVideo, so an IllegalArgumentException from rendering gives 404
    // as well, not only a malformed id.
    try {
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        final VideoFile videoFile = ctxt.db.videoFiles.getByMediaUuid(UUID.fromString(id));
        return VideoFileResource.getVideo(videoFile, mgroupid, thumbnailOffset, thumbnailMode, showPrerecord, ctxt, this);
      }
    } catch (IllegalArgumentException e) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
  }
  
  // Zero or negative means "use the default": -5 → 100, 0 → 100, 50 → 50. Positive values are not
  // capped.
  private int sanitizeLimit(int limit) {
    if (limit <= 0) {
      limit = MAX_FETCH_SIZE;
    }
    return limit;
  }
  
  // Turns a non-empty URN into a prefix pattern with a trailing '%' wildcard, e.g. "ABC" → "ABC%";
  // empty input means no URN filter.
  private String sanitizeUrn(String urn) {
    return StringUtil.isEmpty(urn) ? null : (urn + '%');
  }
  
  // Empty input means no recording filter; malformed text gives errorUuidInvalid instead of an
  // IllegalArgumentException.
  private UUID sanitizeUuid(String uuid) {
    try {
      return StringUtil.isEmpty(uuid) ? null : UUID.fromString(uuid);
    } catch (IllegalArgumentException e) {
      throw new PssWebApplicationException("errorUuidInvalid");
    }
  }
  
  // Keyset-style paging: the page always starts at offset 0 with the given size, and a
  // continueFromId other than zero sets the entity id to continue from; 0 means the first page.
  static List<VideoFile> findVideos(PssHibernateThreadContext ctxt, VideoFileFilter filter, VideoFileSortOrder order, int limit, long continueFromId,
      DeletionPolicy deletionPolicy) {
    PagedSearchSpec spec = new PagedSearchSpec(0, limit);
    // The total count is skipped, so the call returns only the page of results and no overall
    // number.
    spec.setFetchTotalCount(false);
    spec.setStartEntityId(continueFromId == 0 ? null : continueFromId);
    return ctxt.db.videoFiles.find(filter, order, spec, deletionPolicy).getResults();
  }
  
  // Converts videos into DTOs, leaving out any whose allowed actions say they are not visible, so
  // the result can be shorter than the input. Thumbnails are made only for local files, and asset
  // info only with fullDetails.
  public static List<VideoFileAdto> createVideoJson(List<VideoFile> videos, MediaGroup mediaSource, CustomFieldSet fieldSet, PssVisit visit,
      boolean fullDetails, SignatureVerificationResult currentVerificationResult, List<GeoFixEntry> locations, ThumbnailMode thumbnailMode, Double thumbnailOffset,
      boolean showPrerecordings, Logic logic, MediaGroupBatchCookieDirectiveTarget mediaCookieTarget, CFLocale locale) {
    // Settings read once per call, not once per video.
    final BurninDefaultVisibilityPolicy burninVisibilityPolicy = logic.getInitSettings().getBurninVisibilityPolicy();
    final Instant playbackReasonRequiredThreshold = logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold();
    Function<VideoFileMediaType, Expression> thumbnailExpressionProvider = logic.customFieldsLogic()::getThumbnailExpression;
    // A single media batch serves every thumbnail in the list and is closed when the method
    // returns or throws.
    try (MediaGroupBatch mediaBatch = mediaSource.createBatch(false, mediaCookieTarget)) {
      List<VideoFileAdto> result = new ArrayList<>(videos.size());
      for (int i = 0; i < videos.size(); i++) {
        VideoFile vf = videos.get(i);
        // Allowed actions decide visibility, thumbnail timing and which custom fields are shown,
        // and they use the same locations and threshold for every video.
        VideoFileAllowedActions actions = VideoFileResource.buildAllowedActions(vf, visit, showPrerecordings, locations,
            vf.canViewFile(), playbackReasonRequiredThreshold);
        if (actions.isVisible()) {
          ThumbnailAdto thumbnail = null;
          PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
          if (vf.isLocal()) {
            // A thumbnail is wanted only for a mode other than null and NONE, and only when the
            // actions allow showing one now.
            boolean wantThumbnail = thumbnailMode != null && thumbnailMode != ThumbnailMode.NONE && actions.canShowThumbnailNow();
            if (wantThumbnail) {
              // Files with video get an image thumbnail from a clip buffer at the default playback
              // offset; other media get a text thumbnail from the custom-field expression set for
              // their media type.
              if (vf.hasVideo()) {
                VideoFileClipBuffer buffer = new VideoFileClipBuffer(vf, null, false);
                thumbnail = mediaBatch.getThumbnail(buffer, thumbnailMode, vf.getDefaultPlaybackOffset(), thumbnailOffset);
              } else {
                Expression expr = thumbnailExpressionProvider.apply(vf.getMediaType());
                thumbnail = buildThumbnailAdtoFromExpression(vf, expr, fieldSet, visit);
              }
            }
            // Asset info is parsed only for detailed, local results; remote files never get it.
            if (fullDetails) {
              playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(vf.getParsedAssetInfo());
            }
          }
          ArrayList<CustomFieldAdto> adtoFields = null;
          // Custom field DTOs are built only when the media-properties feature is licensed;
          // otherwise the field is null.
          if (PssOptionalFeature.hasMediaProps()) {
            adtoFields = CustomFieldResourceUtil.createAdtos(vf, fieldSet, actions, visit.getClientBundle(), locale);
          }
          VideoFileAdto adto = new VideoFileAdto(vf, adtoFields, thumbnail, fullDetails,
              currentVerificationResult, actions, burninVisibilityPolicy, fieldSet,
              playAssetInfo);
          // When locations are given, the same list is attached to every DTO in the result.
          if (locations != null) {
            adto.locationEntries = GeoFixEntryAdto.fromEntries(locations);
          }
          // Start locations are fetched for each visible video, whatever the other arguments are.
          GeoFixEntry startLocation = VideoFileResource.fetchStartLocationsIfPossible(vf, logic, visit);
          if (startLocation != null) {
            adto.startLocation = GeoFixEntryAdto.fromEntry(startLocation);
          }
          result.add(adto);
        }
      }
      return result;
    }
  }
  
  // Case-insensitive: "Record_ASC" → STARTTIME_ASC, "DOWNLOAD" → DOWNLOADTIME_DESC, null →
  // STARTTIME_DESC, and anything else gives 400 naming the rejected value.
  private VideoFileSortOrder sanitizeVideoFileSortOrder(String orderStr) {
    VideoFileSortOrder order;
    if (orderStr == null) {
      order = VideoFileSortOrder.STARTTIME_DESC;
    } else {
      switch (orderStr.toLowerCase()) {
        case ORDER_DOWNLOAD:
          order = VideoFileSortOrder.DOWNLOADTIME_DESC;
          break;
        case ORDER_RECORD_DESC_OLD:
        case ORDER_RECORD_DESC:
          order = VideoFileSortOrder.STARTTIME_DESC;
          break;
        case ORDER_RECORD_ASC:
          order = VideoFileSortOrder.STARTTIME_ASC;
          break;
        default:
          throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Unknown sort order " + orderStr).build());
      }
    }
    return order;
  }
  
  // An empty audit string is logged with the no-filters template; otherwise the criteria text goes
  // into the filters template.
  private void addSearchAuditEntry(String searchCriteria) {
    if (StringUtil.isEmpty(searchCriteria)) {
      getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.VIDEO_SEARCH_NO_FILTERS);
    } else {
      getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.VIDEO_SEARCH_FILTERS, searchCriteria);
    }
  }
  
  // A null expression gives an ERROR thumbnail with no text. Otherwise the expression is evaluated
  // against the video's fields in the client's bundle, and the type comes from the media type and
  // availability.
  public static ThumbnailAdto buildThumbnailAdtoFromExpression(VideoCustomFieldHolder vf, Expression expression,
      CustomFieldSet fieldSet, PssVisit visit) {
    if (expression == null) {
      return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.ERROR, null);
    }
    ExpressionEvaluator evaluator = new ExpressionEvaluator(vf, visit.getClientBundle());
    String thumbnailText = evaluator.evaluteAsVariant(expression).getText();
    // Turn line breaks into markdown hard line breaks
    String markedText = thumbnailText.replace("\n", "  \n");
    return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.fromMediaType(vf.getMediaType(), vf.isAvailable()), markedText);
  }
  
  // Always ends by throwing a 400 after logging the source, destination, user and message; a null
  // body is logged with empty source and destination.
  void throwErrorAndLog(VideoMoveFileSpaceRequestAdto data, String message) {
    FileMoveBackgroundTask.logError("==ERROR== Source: %s  Dest: %s  User: %s  Error: %s", data != null ? data.source : "", data != null ? data.destination : ""
        , getAuditSession().getUsername(), message);
    throw badRequest(message);
  }

  @POST
  @Path("move")
  @PssPermissionRequired({PssPermission.STORAGE_CONFIG_EDIT})
  @Operation(
          summary = "Move a video file to a different file space",
          description = "Initiates the movement of a video file from one file space storage location to another. "
                  + "This operation is queued and processed asynchronously.",
          responses = {
                  @ApiResponse(responseCode = "200", description = "Video already at destination or already deleted"),
                  @ApiResponse(responseCode = "202", description = "Move request accepted and queued for processing"),
                  @ApiResponse(responseCode = "400", description = "Invalid request - missing source, destination, or unable to resolve video file"),
                  @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                  @ApiResponse(responseCode = "403", description = "Expired or invalid token or insufficient permissions")
          })
  public Response move(
          @Parameter(description = "Source and destination file space paths for the video move operation",
                  schema = @Schema(implementation = VideoMoveFileSpaceRequestAdto.class))
          VideoMoveFileSpaceRequestAdto data) {
    if (data == null) {
      throwErrorAndLog(null, "No data supplied");
    }
    // throwErrorAndLog never returns, so this and the later asserts only record that the value is
    // non-null from here on.
    assert data != null;
    if (StringUtil.isEmpty(data.source) || StringUtil.isEmpty(data.destination)) {
      throwErrorAndLog(data, "Missing source of destination");
    }
    // A path whose file space cannot be resolved gives 400 before any file lookup.
    FileStorageLogic.FileStorePath sourcePath = getLogic().fileStorageLogic().resolveFileSpaceAndPath(data.source);
    if (sourcePath == null) {
      throwErrorAndLog(data, "File Space not found for source");
    }
    FileStorageLogic.FileStorePath destPath = getLogic().fileStorageLogic().resolveFileSpaceAndPath(data.destination);
    if (destPath == null) {
      throwErrorAndLog(data, "File Space not found for destination");
    }
    try {
      // Path parse or device lookup failures throw FileNotFoundException, which the Throwable
      // handler turns into a 400 carrying its message.
      final FileSpaceObject videoFile = determineVideoFileFromPath(sourcePath);
      if (videoFile == null) {
        throwErrorAndLog(data, "Cannot resolve video file");
      }
      assert videoFile != null;
      // A file with no file space is treated as already deleted and answered with 200, not an
      // error.
      if (videoFile.getFileSpace() == null) {
        FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video already deleted", data.source, data.destination, getAuditSession().getUsername());
        return Response.status(Response.Status.OK).build(); // Already deleted
      }
      assert destPath != null;
      // Checked before the source comparison, so a file already on the destination space gives 200
      // even if the source path named another space.
      if (ObjectUtil.areEqual(videoFile.getFileSpace(), destPath.getFileSpace())) {
        FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video already at destination file space", data.source, data.destination, getAuditSession().getUsername());
        return Response.status(Response.Status.OK).build(); // Already there
      }
      assert sourcePath != null;
      // A file on a space other than both source and destination is left where it is and answered
      // with 200.
      if (!ObjectUtil.areEqual(videoFile.getFileSpace(), sourcePath.getFileSpace())) {
        FileMoveBackgroundTask.logInfo("Source: %s  Dest: %s  User: %s  Message: Video File in wrong file space", data.source, data.destination, getAuditSession().getUsername());
        return Response.status(Response.Status.OK).build(); // Media is in another file space
      }
      // Queues the move; the file is moved later in the background, which is why success is 202
      // and not 200.
      getLogic().evacuationLogic().moveFileToFileSpace(videoFile, destPath.getFileSpace(), getAuditSession());
    } catch (FileMoveBackgroundTask.QueueFullException e) {
      throwErrorAndLog(data, "File move queue is full");
    } catch (WebApplicationException e) {
      throw e;
    } catch (Throwable e) {
      throwErrorAndLog(data, e.getMessage());
    }
    return Response.status(Response.Status.ACCEPTED).build();
  }

  // Body of the moveCount response; the no-argument constructor lets frameworks create it
  // reflectively.
  @Schema(description = "Response containing the count of queued video file move operations")
  public static class VideoMoveCountAdto {
    @Schema(description = "The number of video file moves currently in the queue", example = "5")
    public int count;

    public VideoMoveCountAdto() {
    }

    public VideoMoveCountAdto(int count) {
      this.count = count;
    }
  }

  @GET
  @Path("moveCount")
  @PssPermissionRequired({PssPermission.STORAGE_CONFIG_EDIT})
  @Operation(
          summary = "Get the count of queued video file moves",
          description = "Returns the number of video file move operations currently queued for processing.",
          responses = {
                  @ApiResponse(
                          responseCode = "200",
                          description = "Count of queued video file moves",
                          content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoMoveCountAdto.class))
                  ),
                  @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                  @ApiResponse(responseCode = "403", description = "Expired or invalid token or insufficient permissions")
          })
  public VideoMoveCountAdto videoMoveCount() {
    // Reports the current number of queued moves; the value can change as soon as it is returned.
    return new VideoMoveCountAdto(getLogic().evacuationLogic().countQueuedFileMoves());
  }


  // Splits the relative path on '/': the first segment names the device folder and the last the
  // file, e.g. "DEV01/sub/clip.mp4" → device folder "DEV01", file "clip.mp4". Fewer than two
  // segments, or an empty first segment such as one from a leading '/', throws
  // FileNotFoundException.
  FileSpaceObject determineVideoFileFromPath(FileStorageLogic.FileStorePath path) throws FileNotFoundException {
    String[] bits = path.path.split("/");
    if (bits.length < 2) {
      throw new FileNotFoundException("Unabled to determine source dir : " + path.path);
    }
    final String filename = bits[bits.length - 1];
    final String deviceDirName = bits[0];
    if (StringUtil.isEmpty(deviceDirName)) {
      throw new FileNotFoundException("Could not determine device dir : " + path.path);
    }
    Device sourceDevice = null;
    // Scans every known device and takes the first whose folder name matches, ignoring case; no
    // match throws FileNotFoundException.
    for (DeviceController dc : getLogic().deviceLogic().getAllDevices()) {
      final Device device = dc.getDevice();
      if (StringUtil.areEqualIgnoringCase(deviceDirName, FileStorageLogic.getDeviceDirName(device))) {
        sourceDevice = device;
        break;
      }
    }
    if (sourceDevice == null) {
      throw new FileNotFoundException("Could not determine device : " + deviceDirName);
    }
    VideoFile videoFile;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      // Looks the file up by device, folder name and file name; null means no record was found,
      // and the caller turns that into a 400.
      videoFile = ctxt.db.videoFiles.findForDeviceOrFolder(sourceDevice, deviceDirName, filename);
      if (videoFile != null && videoFile.getFileSpace() != null) {
        // The file space and its container are initialized while the context is still open, so the
        // move endpoint can use them after it closes.
        Hibernate.initialize(videoFile.getFileSpace());
        Hibernate.initialize(videoFile.getFileSpace().getFileContainer());
      }
    }
    return videoFile;
  }
}
