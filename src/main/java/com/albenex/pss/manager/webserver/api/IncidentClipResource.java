/*
 * Serves playback, thumbnails, snapshots and file download for one saved clip of an incident, on
 * top of PlayableResource. Each hook opens a read-only context, loads the incident by id and finds
 * the clip by id. In getPlaybackClipInfo and checkSnapshotPermission, the search runs across the
 * outer incident's clips, including child clips. getPlaybackClipInfo checks the permission for the
 * requested action, then builds a VideoFileClipBuffer with unredaction and stream changes applied
 * only where allowed. checkSnapshotPermission decides whether a given video file may be captured.
 * prepareAuditBuilder tags audit entries with the incident, and downloadFile exposes the base
 * download at "file".
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Tag(name = "Incidents")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class IncidentClipResource extends PlayableResource {

	// The incident as requested. parentIncidentId is set from this value even when the clip is
	// found through the outer incident.
	private final long incidentId;
	private final long clipId;

	// Stores the ids without checking that they exist; each hook checks them when it runs.
	public IncidentClipResource(PssResourceContext ctxt, AuditLogger auditLogger, long incidentId, long clipId) {
		super(ctxt, auditLogger);
		this.incidentId = incidentId;
		this.clipId = clipId;
	}

	// Answers 404 when the incident or clip is missing, 500 when the clip has no video files, and
	// 403 when the action or an option is not permitted. Otherwise it returns the buffer and flags
	// used for playback.
	@Override
	protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
			if ( incident == null )
				throw notFound();

			// Permissions and the clip search use the outermost incident, so a clip held by a
			// child incident is still found through getClipsIncludingChildClips.
			incident = incident.getOuterIncident();
			IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);

			for (IncidentVideoClip clip : incident.getClipsIncludingChildClips()) {
				if (clipId == clip.getId()) {
					// The empty check runs before the switch because the DOWNLOAD and VIEW
					// branches read getVideoFiles().get(0).
					if (clip.getVideoFiles().isEmpty())
						throw webException(Response.Status.INTERNAL_SERVER_ERROR, "No video file associated with clip");
					switch (action)  {
						case PLAY ->
							{
								if (!actions.canPlayClipNow(clip))
									throw new WebApplicationException(Response.Status.FORBIDDEN);
							}
						case THUMBNAIL ->
							{
								if (!actions.canShowClipThumbnailNow(clip, IncidentAllowedActions.ClipEditMode.EXISTING))
									throw new WebApplicationException(Response.Status.FORBIDDEN);
							}
						case GET_LOCATIONS ->
							{
								if (!actions.canViewLocation())
									throw new WebApplicationException(Response.Status.FORBIDDEN);
							}
						case DOWNLOAD ->
							{
								// Download needs both play permission and a first file whose media
								// type allows download in the player.
								if (!actions.canPlayClipNow(clip) || !clip.getVideoFiles().get(0).getMediaType().allowDownloadInPlayer()) {
									throw new WebApplicationException(Response.Status.FORBIDDEN);
								}
							}
						case VIEW ->
							{
								// The file-level viewability of the first video file is passed
								// into canViewFileNow, and the media type must also allow download
								// in the player.
								boolean canView = clip.getVideoFiles().get(0).canViewFile();
								if (!actions.canViewFileNow(clip, canView) || !clip.getVideoFiles().get(0).getMediaType().allowDownloadInPlayer()) {
									throw new WebApplicationException(Response.Status.FORBIDDEN);
								}
							}
						// Any other action needs only that the incident is visible.
						default ->
							{
								if (!actions.isVisible())
									throw new WebApplicationException(Response.Status.FORBIDDEN);
							}
					}

					PlaybackClipInfo pci = new PlaybackClipInfo();
					// Starts from the clip's saved settings; each later step replaces the buffer
					// with a derived one, so unredaction and stream changes stack.
					pci.savedClip = new VideoFileClipBuffer(clip);
					// Playback of an already saved clip needs no add-to-clip permission.
					pci.requireAddToClipPermission = false;
					// Unredacted playback needs canUnredactClip and also makes the watermark
					// optional.
					if (unredact) {
						if (!actions.canUnredactClip(clip))
							throw new WebApplicationException(Response.Status.FORBIDDEN);
						pci.savedClip = pci.savedClip.unredact();
						pci.watermarkOptional = true;
					}
					// Only a request for a stream other than the clip's saved one needs
					// permission. For example, with a saved audio stream 0, a request for 1 must
					// pass canSelectClipStreamsNow, while a request for 0 or none leaves the
					// buffer unchanged.
					if (audioStreamIndex != null && audioStreamIndex != clip.getAudioStreamIndex()) {
						if (!actions.canSelectClipStreamsNow(clip))
							throw new WebApplicationException(Response.Status.FORBIDDEN);
						pci.savedClip = pci.savedClip.changeAudioStream(audioStreamIndex);
					}
					if (videoStreamIndex != null && videoStreamIndex != clip.getVideoStreamIndex()) {
						if (!actions.canSelectClipStreamsNow(clip))
							throw new WebApplicationException(Response.Status.FORBIDDEN);
						// A video stream change also needs unredact permission when the clip's
						// annotation config says stream selection requires unredaction.
						if (!actions.canUnredactClip(clip) && IncidentVideoClip.streamSelectRequiresUnredact(clip.getAnnotationConfig(), true))
							throw new WebApplicationException(Response.Status.FORBIDDEN);
						pci.savedClip = pci.savedClip.changeVideoStream(videoStreamIndex);
					}
					pci.parentIncidentId = incidentId;
					return pci;
				}
			}
			// No clip with clipId exists in the outer incident or its child clips.
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
		}
	}

	@Override
	protected boolean checkSnapshotPermission( VideoFile vf, double offset, boolean extended, boolean unredacted ) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			Incident incident = ctxt.db.incidents.get( incidentId );

			if ( incident == null )
				throw notFound();
			incident = incident.getOuterIncident();
			IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident( incident );

			for (IncidentVideoClip clip : incident.getClipsIncludingChildClips()) {
				if (clipId == clip.getId()) {
					if ( !actions.canPlayClipNow( clip ) )
						throw forbidden();
					if ( unredacted && !actions.canUnredactClip( clip ) )
						throw forbidden();
					// For an extended snapshot that the video's own allowed actions permit playing
					// now, membership of vf in the clip is not checked.
					if ( extended && VideoFileResource.getAllowedActionsForVisibleVideo( vf, getVisit(), getLogic() ).canPlayNow() ) {
						return unredacted;
					} else if ( !clip.getVideoFiles().contains( vf ) ) {
						boolean allowed = false;
						// A null last file, from a clip with no files, skips the pre-recording
						// rule below.
						VideoFile lastFileInClip = clip.getVideoFiles().isEmpty() ? null : clip.getVideoFiles().get( clip.getVideoFiles().size() - 1 );
						// A clip ending in a pre-recording also covers the next non-pre-recorded video of that recording
						if (lastFileInClip != null && lastFileInClip.isPreRecording()) {
							// Accepts vf only if it is the first non-pre-recorded video that
							// follows the clip's last file in the same recording.
							VideoFile firstNonPrAfterClip = ctxt.db.videoFiles.getNextNonPrerecordVideoInRecording(lastFileInClip);
							if (ObjectUtil.areEqual(firstNonPrAfterClip, vf)) {
								allowed = true;
							}
						}
						if (!allowed) {
							// The message names the video id that matched neither the clip's files
							// nor the pre-recording rule.
							throw forbidden( "Video " + vf.getId() + " not found in clip" );
						}
					}
					return unredacted;
				}
			}
			// No clip with clipId was found in the incident.
			throw notFound();
		}
	}

	@Override
	protected void prepareAuditBuilder(AuditEntryBuilder builder) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// Uses the incident as requested, not its outer incident.
			Incident incident = ctxt.db.incidents.get( incidentId );
			builder.withAffectedIncident(incident);
		}
	}

	// Marked anon=true in its permission annotation, and delegates to the base download. A missing
	// "dirs" query parameter gives false.
	@Override
	@GET
	@Path("file")
	@PssPermissionRequired(anon=true)
	@Produces("application/octet-stream")
	@Operation(
			summary = "Download the incident clip video file",
			description = "Downloads the video file associated with this incident clip. The file is returned as an octet stream.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Video file data",
							content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to download the clip video file"
					),
					@ApiResponse(
							responseCode = "404",
							description = "Clip or video file not found"
					)
			}
	)
	public Response downloadFile(
			@Parameter(description = "If true, includes directory structure in the download (for directory-based video files)")
			@QueryParam("dirs")
			boolean includeDirStructure) {
		return super.downloadFile(includeDirStructure);
	}

}
