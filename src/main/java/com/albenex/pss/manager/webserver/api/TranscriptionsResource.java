/*
 * Exposes REST endpoints under /transcriptions for reading AI transcriptions of videos and clips,
 * submitting transcription jobs, checking job status, editing and verifying transcripts, and
 * reverting a transcript to the automated original. Every endpoint first checks the license
 * feature, then validates the id, then asks a TranscriptionsAllowedActions built for the current
 * visit whether the caller may act, and only then delegates to transcriptionsLogic. Editing
 * follows a lock protocol: a client acquires a lock id from /lock/{id}, then sends it in the
 * X-Transcript-Lock header to update, renew or cancel. A lock held by someone else is reported as
 * 409 with the locking user's id and display name, and other failures map to 400, 403 or 404.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.transcription.GetFromDatabase;
import com.albenex.pss.manager.logic.transcription.TranscriptLockType;
import com.albenex.pss.manager.logic.transcription.TranscriptionJobCreationException;
import com.albenex.pss.manager.logic.transcription.TranscriptionLockNotHeldException;
import com.albenex.pss.manager.logic.transcription.TranscriptionLockedException;
import com.albenex.pss.manager.logic.transcription.TranscriptionReverter;
import com.albenex.pss.manager.logic.transcription.TranscriptionsAllowedActions;
import com.albenex.pss.manager.logic.transcription.TranscriptionsUpdateLocker;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.TranscriptJobAdto;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionLockAdto;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionUpdateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * The class-level permission requirement applies to every endpoint here; per-media and
 * per-transcript rights are then checked inside each method through TranscriptionsAllowedActions.
 */
@Controller
@IncludeInOpenApi
@Path("/transcriptions")
@PssPermissionRequired({PssPermission.VIDEO_ACCESS_ALL, PssPermission.VIDEO_ACCESS_OWNED,
    PssPermission.VIDEO_ACCESS_SHARED, PssPermission.VIDEO_ACCESS_SUPERVISED})
public class TranscriptionsResource extends PssRootResource {

  // Used only by createTranscriptionJob, to record unexpected failures before they become a 500
  // response.
  private static final Log LOG = Log.makeLog();

  @GET
  @Path("/video/{id}")
  @Operation(
      summary = "Gets a transcription for a video",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptionAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource")
      })
  public TranscriptionAdto getVideoTranscription(@PathParam("id") Long id) {
    // Passing true routes both the permission check and the lookup to the video variants.
    return getTranscriptForMediaId(id, true);
  }

  @GET
  @Path("/clip/{id}")
  @Operation(
      summary = "Gets a transcription for a clip",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptionAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource")
      })
  public TranscriptionAdto getClipTranscription(@PathParam("id") Long id) {
    // Passing false routes both the permission check and the lookup to the clip variants, so the
    // same id is read as a clip id.
    return getTranscriptForMediaId(id, false);
  }

  // The license, id and permission checks all run before any database read, so a caller without
  // rights gets 403 whether or not a transcription exists for the id.
  private TranscriptionAdto getTranscriptForMediaId(Long id, boolean isVideoFile) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, isVideoFile ? "video" : "clip");
    checkAllowedToViewMediaTranscription(id, isVideoFile);

    var transcription =
        isVideoFile
            ? getLogic().transcriptionsLogic().getTranscriptionForVideo(id, null)
            : getLogic().transcriptionsLogic().getTranscriptionForClip(id, null);
    // A media item with no transcription yet gives 404 rather than an empty body.
    if (transcription == null) throw notFound();
    // Segments are fetched with the same media id that was used to find the transcription.
    var segments =
        getLogic().transcriptionsLogic().getTranscriptSegments(transcription, id);
    return TranscriptionAdto.fromTranscription(transcription, segments);
  }

  // Picks the video or clip permission check from the flag; a failing check in either case gives
  // 403, and a passing one returns normally.
  private void checkAllowedToViewMediaTranscription(long id, boolean isVideoFile) {
    TranscriptionsAllowedActions allowedActions = getTranscriptionsAllowedActions();
    if ((isVideoFile && !allowedActions.canViewTranscriptionWithVideoFile(id))
        || (!isVideoFile && !allowedActions.canViewTranscriptionWithClip(id))) {
      throw forbidden();
    }
  }

  // Every public endpoint calls this first, so with the feature off all of them answer 403 before
  // any input is validated.
  private void checkForLicense() {
    if (!PssOptionalFeature.hasAiTranscription()) {
      throw forbidden("AI transcription is not enabled in the current license");
    }
  }

  // Mapped to POST on the /transcriptions root; the body must name exactly one source, a video or
  // an incident clip.
  @POST
  @Operation(
      summary = "Creates a transcription job for a video or incident clip",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptJobAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource"),
        @ApiResponse(responseCode = "400", description = "Missing or invalid transcription job data")
      })
  public TranscriptJobAdto createTranscriptionJob(TranscriptJobCreateAdto createAdto) {
    checkForLicense();
    // A missing body, both ids null, or both ids set each give 400, so after these checks exactly
    // one id is non-null.
    if (createAdto == null) throw badRequest("No transcription job data provided");
    if (createAdto.videoId == null && createAdto.incidentClipId == null) {
      throw badRequest("Either videoId or incidentClipId must be provided");
    }
    if (createAdto.videoId != null && createAdto.incidentClipId != null) {
      throw badRequest("Only one of videoId or incidentClipId should be provided");
    }
    // Only the check for the id that is set can fail, since the other condition short-circuits on
    // null.
    TranscriptionsAllowedActions allowedActions = getTranscriptionsAllowedActions();
    if (createAdto.videoId != null && !allowedActions.canSubmitTranscriptionWithVideoFile(
        createAdto.videoId)) {
      throw forbidden();
    }
    if (createAdto.incidentClipId != null && !allowedActions.canSubmitTranscriptionWithClip(
        createAdto.incidentClipId)) {
      throw forbidden();
    }
    // A negative stream index is clamped before use, so -3 becomes 0 while 2 stays 2.
    createAdto.audioStreamIndex = Math.max(0, createAdto.audioStreamIndex);
    try {
      TranscriptJob job =
          getLogic()
              .transcriptionsLogic()
              .validateAndInitiateTranscriptJob(
                  createAdto.videoId,
                  createAdto.incidentClipId,
                  createAdto.audioStreamIndex,
                  getAuditSession());
      return TranscriptJobAdto.from(job);
    } catch (WebApplicationException e) {
      throw e;
    } catch (IllegalArgumentException | TranscriptionJobCreationException e) {
      // Invalid job data is reported as a bad request
      throw badRequest(e.getMessage());
    } catch (Throwable e) {
      // Any other failure is logged and returned as 500 with the original cause attached.
      LOG.error(e, "Failed to create transcript job");
      throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  // Unlike the media endpoints, this loads the transcription first and checks view rights on the
  // loaded object, so an unknown id gives 404 before any permission decision. verifyTranscription
  // also calls this method to build its reply.
  @GET
  @Path("/{id}")
  @Operation(
      summary = "Gets a transcription by its ID",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptionAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource")
      })
  @SuppressWarnings("SameParameterValue")
  public TranscriptionAdto getTranscription(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "transcription");

    var transcription = getLogic().transcriptionsLogic().getTranscription(id);
    if (transcription == null) {
      throw notFound();
    }
    if (!getTranscriptionsAllowedActions().canViewTranscription(transcription)) {
      throw forbidden();
    }
    // Segments are keyed by the transcription's own media id, since the path id here is a
    // transcription id.
    var segments =
        getLogic()
            .transcriptionsLogic()
            .getTranscriptSegments(transcription, transcription.getMediaId());
    return TranscriptionAdto.fromTranscription(transcription, segments);
  }

  // Mapped to PUT on the /transcriptions root and requires an edit lock previously obtained from
  // lockForEdit, passed in the X-Transcript-Lock header.
  @PUT
  @Operation(
      summary = "Updates a transcription",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptionAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource"),
        @ApiResponse(responseCode = "400", description = "Missing or invalid transcription data"),
        @ApiResponse(
            responseCode = "409",
            description = "Transcription is locked by another user or process")
      })
  public TranscriptionAdto updateTranscription(TranscriptionUpdateAdto updateAdto, @HeaderParam("X-Transcript-Lock") String lockId) {
    checkForLicense();

    if (updateAdto == null) throw badRequest("No transcription data provided");
    // Both the id and the version are required; either being null gives 400 before any permission
    // or lock check.
    if (updateAdto.id == null || updateAdto.version == null) {
      throw badRequest("Transcription ID and version must be provided");
    }
    // The edit-right check comes before the header check, so a caller without rights gets 403 even
    // when no lock id is sent.
    if (!getTranscriptionsAllowedActions().canEditTranscriptionWithId(updateAdto.id)) {
      throw forbidden();
    }
    if (StringUtil.isEmpty(lockId)) {
      throw badRequest("Missing lock id");
    }
    try {
      // Two separate outcomes: a lock the logic does not tie to this visit gives 400, while a lock
      // held by another user raises an exception that becomes 409 naming that user.
      if (!getLogic().transcriptionsLogic().lockBelongsToUser(updateAdto.id, lockId, getVisit(), getAuditSession())) {
        throw badRequest("Transcription is not locked");
      }
    } catch (TranscriptionLockNotHeldException e) {
      throw buildConflict(e.getLockingUser());
    }
    try {
      var adto =
          getLogic().transcriptionsLogic().updateTranscription(updateAdto, lockId, getVisit(), getAuditSession());
      // A null result from the logic layer is reported as 404.
      if (adto == null) throw notFound();
      return adto;
    } catch (IllegalArgumentException e) {
      throw badRequest(e.getMessage());
    }
  }

  // Marks the transcription verified, then replies with the refreshed transcription when the
  // caller may view it.
  @PUT
  @Path("/verify/{id}")
  @Operation(
      summary = "Marks a transcription as verified",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "",
            content =
                @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = TranscriptionAdto.class))),
        @ApiResponse(
            responseCode = "403",
            description =
                "Expired or invalid token or the user does" + " not have permission to access this resource")
      })
  public TranscriptionAdto verifyTranscription(
      @PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "transcription");
    if (!getTranscriptionsAllowedActions().canVerifyTranscriptionWithId(id)) {
      throw forbidden();
    }
    try {
      // NotFoundException and TranscriptionLockedException from the logic layer become 404 and
      // 409; a conflict body names whoever holds the lock.
      getLogic().transcriptionsLogic().markTranscriptionAsVerified(id, getVisit(), getAuditSession());
    } catch (NotFoundException e) {
      throw notFound();
    } catch (TranscriptionLockedException e) {
      throw buildConflict(e.getLockingUser());
    }
    // Verify rights are checked separately from view rights, so a caller who may verify but not
    // view gets no body back rather than the transcript.
    if (!getTranscriptionsAllowedActions().canViewTranscriptionWithId(id)) {
      return null;
    }
    // Reuses the GET handler, which repeats the license and id checks and reloads the
    // transcription with its segments.
    return getTranscription(id);
  }

  // Acquires an Edit lock through the logic layer and returns its id paired with the transcript
  // id; that id must accompany later update, renew and cancel calls.
  @GET
  @Path("/lock/{id}")
  @Operation(summary = "Attempts to acquire an edit lock for a transcription. If successful, returns a lock ID that must be " +
      "included in subsequent update requests to edit the transcription.", responses = {
      @ApiResponse(
          responseCode = "200",
          description = "",
          content =
          @Content(
              mediaType = MediaType.APPLICATION_JSON,
              schema = @Schema(implementation = TranscriptionLockAdto.class))),
      @ApiResponse(
          responseCode = "403",
          description =
              "Expired or invalid token or the user does" + " not have permission to access this resource"),
      @ApiResponse(responseCode = "400", description = "Invalid or missing transcription identifier"),
      @ApiResponse(responseCode = "409", description = "The transcription is currently locked for editing by another user")
  })
  public TranscriptionLockAdto lockForEdit(@PathParam("id") Long transcriptId) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(transcriptId, "transcription");

    if (!getTranscriptionsAllowedActions().canEditTranscriptionWithId(transcriptId)) {
      throw forbidden();
    }
    try {
      String lockId = getLogic().transcriptionsLogic().acquireLock(transcriptId, getVisit(), getAuditSession(), TranscriptLockType.Edit);
      var adto = new TranscriptionLockAdto();
      adto.transcriptId = transcriptId;
      adto.lockId = lockId;
      return adto;
    } catch (TranscriptionLockedException e) {
      // An existing lock held by another user gives 409 with that user's details, and an unknown
      // transcription gives 404.
      throw buildConflict(e.getLockingUser());
    } catch (NotFoundException e) {
      throw notFound();
    }
  }

  // Callers with either edit or verify rights may query the status; only when both are missing
  // does it answer 403.
  @GET
  @Path("/lock-status/{id}")
  @Operation(summary = "Checks whether a transcription is currently locked for editing. " +
      "Returns 409 with the locking user if locked, otherwise 200.", responses = {
      @ApiResponse(responseCode = "200", description = "The transcription is not locked"),
      @ApiResponse(
          responseCode = "403",
          description =
              "Expired or invalid token or the user does" + " not have permission to access this resource"),
      @ApiResponse(responseCode = "400", description = "Invalid or missing transcription identifier"),
      @ApiResponse(responseCode = "409", description = "The transcription is currently locked for editing by another user")
  })
  public void checkLockStatus(@PathParam("id") Long transcriptId) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(transcriptId, "transcription");
    if (!getTranscriptionsAllowedActions().canEditTranscriptionWithId(transcriptId) &&
        !getTranscriptionsAllowedActions().canVerifyTranscriptionWithId(transcriptId)) {
      throw forbidden();
    }
    // A null locking user means no one holds the lock, and the method returns normally with no
    // body; otherwise it answers 409 naming the holder.
    TranscriptionsUpdateLocker.LockingUser lockingUser = getLogic().transcriptionsLogic().getLockingUser(transcriptId);
    if (lockingUser != null) {
      throw buildConflict(lockingUser);
    }
  }

  // Extends the caller's existing lock; the header must carry the lock id that lockForEdit
  // returned.
  @GET
  @Path("/lock-renew/{id}")
  @SuppressWarnings("SameParameterValue")
  public void renewEditLock(@PathParam("id") Long id, @HeaderParam("X-Transcript-Lock") String lockId) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "transcription");
    if (StringUtil.isEmpty(lockId)) {
      throw badRequest("Lock required");
    }
    try {
      // A false result from renewLock gives 400, while a lock now held by another user gives 409
      // naming that user.
      if (!getLogic().transcriptionsLogic().renewLock(id, lockId, getVisit(), getAuditSession())) {
        throw badRequest("Lock may have expired");
      }
    } catch (TranscriptionLockNotHeldException e) {
      throw buildConflict(e.getLockingUser());
    }
  }

  // Releases the caller's lock; the header lock id is required, and the final argument is true
  // here but false on the release in revertToOriginal.
  @GET
  @Path("/lock-cancel/{id}")
  public void cancelEditLock(@PathParam("id") Long id, @HeaderParam("X-Transcript-Lock") String lockId) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "transcription");
    if (StringUtil.isEmpty(lockId)) {
      throw badRequest("Lock required but not provided");
    }
    getLogic().transcriptionsLogic().releaseLock(id, lockId, getVisit(), getAuditSession(), true);
  }

  // Looks up a job by its own id and checks view rights against the media the job came from.
  @GET
  @Path("/status/job/{id}")
  @Operation(summary = "Returns details of a transcript job, by the job ID.", responses = {
      @ApiResponse(responseCode = "200", description = "Status enum value"),
      @ApiResponse(responseCode = "403",
          description = "Expired or invalid token or the user does not have permission to access " + "this resource"),
      @ApiResponse(responseCode = "400", description = "Invalid or missing transcription job identifier"),
      @ApiResponse(responseCode = "404", description = "No transcript matching this ID")})
  @SuppressWarnings("SameParameterValue")
  public TranscriptJobAdto getStatus(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "transcription job");
    // When the job records an original video id, view rights on that video decide; otherwise the
    // clip id is checked. A null job skips the check, and handleJobResponse then gives 404.
    TranscriptJob job = new GetFromDatabase(getLogic()).jobForId(id);
    // the job is seen by those who may see the transcription of its video or clip
    if (job != null && (job.getOriginalVideoId() != null
        ? !getTranscriptionsAllowedActions().canViewTranscriptionWithVideoFile(job.getOriginalVideoId())
        : !getTranscriptionsAllowedActions().canViewTranscriptionWithClip(job.getOriginalClipId()))) {
      throw forbidden();
    }
    return handleJobResponse(job);
  }

  // Treats the path id as a video id for the permission check, then looks up the job by that media
  // id.
  @GET
  @Path("/status/job/media/{id}")
  @Operation(summary = "Returns details of a transcript job, for a given media ID.", responses = {
      @ApiResponse(responseCode = "200", description = "Status enum value"),
      @ApiResponse(responseCode = "403",
          description = "Expired or invalid token or the user does not have permission to access this resource"),
      @ApiResponse(responseCode = "400", description = "Invalid or missing transcription job identifier"),
      @ApiResponse(responseCode = "404", description = "No transcript job found for the given media ID")})
  @SuppressWarnings("SameParameterValue")
  public TranscriptJobAdto getStatusByMediaId(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "original video");
    checkAllowedToViewMediaTranscription(id, true);
    return handleJobResponse(new GetFromDatabase(getLogic()).jobForMediaId(id, 0));
  }

  // Shared by the three status endpoints: a missing job becomes 404, otherwise the job is
  // converted to its API form.
  private TranscriptJobAdto handleJobResponse(TranscriptJob job) {
    if (job == null) throw notFound();
    return TranscriptJobAdto.from(job);
  }

  // The clip counterpart of getStatusByMediaId: view rights are checked against the clip before
  // the job is looked up by clip id.
  @GET
  @Path("/status/job/clip/{id}")
  @Operation(summary = "Returns details of a transcript job, for a given clip ID.", responses = {
      @ApiResponse(responseCode = "200", description = "Status enum value"),
      @ApiResponse(responseCode = "403",
          description = "Expired or invalid token or the user does not have permission to access this resource"),
      @ApiResponse(responseCode = "400", description = "Invalid or missing transcription job identifier"),
      @ApiResponse(responseCode = "404", description = "No transcript job found for the given clip ID")})
  @SuppressWarnings("SameParameterValue")
  public TranscriptJobAdto getStatusByClipId(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "original clip");
    checkAllowedToViewMediaTranscription(id, false);
    return handleJobResponse(new GetFromDatabase(getLogic()).jobForClipId(id));
  }

  // Reverts the transcript of a media item to the automated original, holding a ResetToOriginal
  // lock on the transcript while the revert runs.
  @GET
  @Path("/revert/{id}")
  @Operation(summary = "Reverts the transcription for the given media ID to the original " +
      "and marks unverified", responses = {
      @ApiResponse(responseCode = "200", description = "Return of transcription, set back to unverified, with the " +
          "original transcription text as received from the downstream service"),
      @ApiResponse(responseCode = "404", description = "Transcript not found"),
      @ApiResponse(responseCode = "400", description = "Error reverting transcript")})
  @SuppressWarnings("SameParameterValue")
  public TranscriptionAdto revertToOriginal(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "media");
    Transcript transcript = getLogic().transcriptionsLogic().getTranscriptionForMedia(id, 0);
    if (transcript == null) {
      throw notFound();
    }
    // Edit rights are checked against the loaded transcript, so an unknown media id gives 404
    // before any permission decision.
    if (!getTranscriptionsAllowedActions().canEditTranscription(transcript)) {
      throw forbidden();
    }
    // Starts blank so that the finally block releases only a lock that was actually acquired; if
    // acquireLock throws, nothing is released.
    String lockName = "";
    try {
      // The lock is keyed by the transcript id and recorded under the system audit session, while
      // the revert itself is keyed by media id.
      lockName = getLogic().transcriptionsLogic().acquireLock(transcript.getId(), getVisit(), AuditSession.SYSTEM,
          TranscriptLockType.ResetToOriginal);
      return executeRevertForTranscript(id);
    } catch (TranscriptionLockedException e) {
      // Another user's lock on the transcript stops the revert with 409 naming that user.
      throw buildConflict(e.getLockingUser());
    } finally {
      if (!lockName.isBlank()) {
        getLogic().transcriptionsLogic().releaseLock(transcript.getId(), lockName, getVisit(), AuditSession.SYSTEM, false);
      }
    }
  }

  // Runs the revert as the logged-in user with the caller's audit session, then maps the result in
  // the same way as getOriginal.
  private TranscriptionAdto executeRevertForTranscript(long mediaId) {
    TranscriptionReverter.RevertResult result =
        getLogic().transcriptionsLogic().getReverter().revertToOriginal(mediaId, getLoggedInPssUser(), getAuditSession());
    return getOriginalTranscriptionAdto(result);
  }

  // Previews the original transcription without changing anything; no lock is taken.
  @GET
  @Path("original/{id}")
  @Operation(summary = "Returns the original transcription for the given media ID, to allow preview before reversion", responses = {
      @ApiResponse(responseCode = "200", description = "The original transcription received from the downstream (automated transcription) service"),
      @ApiResponse(responseCode = "404", description = "Transcript not found"),
      @ApiResponse(responseCode = "400", description = "Error reverting transcript")})
  @SuppressWarnings("SameParameterValue")
  public TranscriptionAdto getOriginal(@PathParam("id") Long id) {
    checkForLicense();
    throwsBadRequestForInvalidOrMissingId(id, "media");

    // The same id is tried as a video and as a clip, and edit rights on either one are enough to
    // proceed.
    if (!getTranscriptionsAllowedActions().canEditTranscriptionWithVideoFile(id) &&
    !getTranscriptionsAllowedActions().canEditTranscriptionWithClip(id)) {
      throw forbidden();
    }

    TranscriptionReverter.RevertResult result = getLogic().transcriptionsLogic().getReverter().findOriginal(id);
    return getOriginalTranscriptionAdto(result);
  }

  // Turns a revert or preview result into a response. Only success returns a body, with segments
  // adjusted for the transcript's media; missing transcript or job gives 404, an unfinished job or
  // absent stored metadata gives 400, and any other result gives 400 carrying the enum name.
  private TranscriptionAdto getOriginalTranscriptionAdto(TranscriptionReverter.RevertResult result) {
    switch (result.result()) {
      case success:
        List<TranscriptSegment> segments = getLogic().transcriptionsLogic().getAdjustedTranscriptSegments(result.transcript().getMediaId(), result.segments());
        return TranscriptionAdto.fromTranscription(result.transcript(), segments);
      case failed_no_transcript:
        throw notFound("Unable to find transcript");
      case failed_no_job:
        throw notFound("Unable to retrieve automated transcript job");
      case failed_job_not_complete:
        throw badRequest("Transcript job is not in SUCCEEDED state");
      case failed_no_stored_metadata:
        throw badRequest("Transcript job did not have stored metadata");
      default:
        throw badRequest(result.result().name());
    }
  }

  // Null and negative ids give 400, while zero is accepted; for example an id of -1 with type
  // "clip" gives "Invalid or missing clip identifier".
  private static void throwsBadRequestForInvalidOrMissingId(Long id, String type) {
    if (id == null || id < 0) throw badRequest("Invalid or missing " + type + " identifier");
  }

  // A new instance is built on every call, bound to the logic layer and the current visit, so
  // permission answers are never kept between requests.
  TranscriptionsAllowedActions getTranscriptionsAllowedActions() {
    return new TranscriptionsAllowedActions(getLogic(), getVisit());
  }

  // Response body for 409 conflicts, carrying the id and display name of the user who holds the
  // lock.
  public static class TranscriptLockedAdto {
    public String userId;
    public String userDisplayName;

    public TranscriptLockedAdto(String userId, String userDisplayName) {
      this.userId = userId;
      this.userDisplayName = userDisplayName;
    }
  }

  // Returns the exception instead of throwing it, so callers write throw buildConflict(...); the
  // locking user must not be null, because both of its fields are read to build the 409 body.
  WebApplicationException buildConflict(TranscriptionsUpdateLocker.LockingUser lockingUser) {
    Response.ResponseBuilder resp = Response.status(Response.Status.CONFLICT);
    resp = resp.entity(new TranscriptLockedAdto(lockingUser.userId(), lockingUser.userDisplayName()));
    return new WebApplicationException(resp.build());
  }
}
