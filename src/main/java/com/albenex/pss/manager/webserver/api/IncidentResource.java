/*
 * Serves one incident for reading, updating and deleting, and hands its clips and share links to
 * sub-resources. Each endpoint opens a read-only context, reloads the incident by id, and asks the
 * allowed actions for visibility before any other check, so a caller who cannot see the incident
 * gets not found instead of forbidden. An update applies the DTO to the loaded entity in memory,
 * closes that context, and then passes the entity with an edit permission checker to the logic to
 * save. The static helpers, also used by IncidentsResource, build clips from videos, gather the
 * same operator's recordings, attach child incidents, and apply a DTO through existingClip,
 * newClip and applyClipDto.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;

/**
 * One incident (/api/incidents/{id}): read, update from a DTO, delete, and its clips through
 * {@link IncidentClipResource}; plus the rules shared with {@link IncidentsResource} for making
 * clips from videos, adding child incidents and applying a DTO to an incident.
 * <p>
 * The DTO ({@link IncidentAdto}) carries the owner, the location, the field values, the clips and
 * the children. Children in the DTO cannot be told apart (they carry no id), so the children of an
 * incident are changed only through createNewChildIncidents.
 */
@PssPermissionRequired({PssPermission.INCIDENT_ACCESS_ALL, PssPermission.INCIDENT_ACCESS_OWNED,
        PssPermission.INCIDENT_ACCESS_SHARED, PssPermission.INCIDENT_ACCESS_SUPERVISED})
public class IncidentResource extends PssSubResource {

    /** Most recordings of the same operator looked at for one clip. */
    private static final int MAX_SAME_OPERATOR_FILES = 500;

    // Only the id is kept; every endpoint loads the incident again in its own context.
    private final long incidentId;
    // Not used by this class's own endpoints; only passed on to each clip sub-resource.
    private final AuditLogger auditLogger;

    /** What applying a DTO produced besides the changed incident. */
    public record UpdateIncidentEntityFromDtoResult(List<CalipsaRedactionLogic.ClipToRenderMapping> redactionMappings,
                                                    Map<IncidentVideoClip, Long> clonedFromClipMap) {
    }

    public IncidentResource(PssResourceContext resourceContext, long incidentId, AuditLogger auditLogger) {
        super(resourceContext);
        this.incidentId = incidentId;
        this.auditLogger = auditLogger;
    }

    // Every clip and the incident itself are rendered in EXISTING mode. mgroupid picks the media
    // group, and a visibility failure answers not found.
    @GET
    @PssPermissionRequired(anon = true)
    public IncidentAdto getIncident(@QueryParam("mgroupid") String mgroupid) {
        // The context closes when the DTO has been built, and the incident is loaded with joins
        // for that rendering.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
            if (!getAllowedActionsForExistingVisibleIncident(incident).isVisible()) {
                throw notFound();
            }
            return IncidentsResource.createIncidentJson(this, incident, getMediaGroup(mgroupid), clip -> ClipEditMode.EXISTING,
                    ClipEditMode.EXISTING);
        }
    }

    // The actions computed while loading are used twice: once for the DTO rules and once inside
    // the checker that the logic consults when saving.
    @PUT
    public IncidentAdto updateIncident(IncidentAdto dto) {
        // A missing body is refused before the incident is looked up.
        if (dto == null) {
            throw noData();
        }
        Incident incident;
        IncidentAllowedActions actions;
        UpdateIncidentEntityFromDtoResult result;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            incident = ctxt.db.incidents.getWithJoins(incidentId);
            actions = getAllowedActionsForExistingVisibleIncident(incident);
            // Visibility is tested before edit rights, so an invisible incident answers 404 even
            // to a caller who could not edit it.
            if (!actions.isVisible()) {
                throw notFound();
            }
            if (!actions.canEdit()) {
                throw forbidden();
            }
            // cloned is false and the mode is EXISTING, because the incident already exists.
            result = updateIncidentEntityFromDto(this, incident, dto, getVisit(), ClipEditMode.EXISTING, false, actions);
        }
        // create is false, so deleting or cloning clips is checked against the actions, and a clip
        // that is not added or cloned is checked in EXISTING mode.
        IncidentEditPermissionChecker checker = new IncidentEditPermissionChecker(this, actions, false);
        // The cloned-from map and redaction mappings gathered while applying the DTO go to the
        // logic with the edited incident.
        getLogic().updateIncident(incident, null, result.clonedFromClipMap(), getAuditSession(), checker, null, null,
                result.redactionMappings());
        // The answer is read again in a fresh context, so it shows the saved state and applies the
        // visibility rule once more.
        return getIncident(dto.mgroupid);
    }

    @DELETE
    public void deleteIncident(@QueryParam("reason") String reason) {
        // Only the checks run inside the context; it is closed before the logic deletes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.get(incidentId);
            // The incident is loaded without joins here, unlike the other endpoints.
            IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
            if (!actions.isVisible()) {
                throw notFound();
            }
            // Edit rights are not enough here: deletion needs canDelete.
            if (!actions.canDelete()) {
                throw forbidden();
            }
        }
        // reason is null when the query parameter is absent and is passed to the logic unchanged.
        getLogic().incidentLogic().deleteIncidents(List.of(incidentId), null, getAuditSession(), reason);
    }

    // The \d+ pattern makes non-numeric clip ids fail to match this path.
    @Path("clips/{clipId:\\d+}")
    public IncidentClipResource getClip(@PathParam("clipId") long clipId) {
        // No incident lookup happens here; the sub-resource receives only the two ids and the
        // audit logger.
        return new IncidentClipResource(getResourceContext(), auditLogger, incidentId, clipId);
    }

    /** The incident's share links, for a caller who may share it anonymously. */
    @Path("accessUrls")
    public IncidentAccessUrlsResource getAccessUrls() {
        // Unlike other endpoints, visibility and anonymous-share rights are both checked before
        // the sub-resource is built.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
            IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
            if (!actions.isVisible()) {
                throw notFound();
            }
            if (!actions.canAnonShare()) {
                throw forbidden();
            }
            // Whether custom share links may be made is decided here from the caller's permission
            // and handed to the sub-resource as a flag.
            return new IncidentAccessUrlsResource(getResourceContext(), incident,
                    hasPermission(PssPermission.INCIDENT_CREATE_CUSTOM_ANON_SHARE));
        }
    }

    // ---- shared rules

    /** The answer for a clip that could not be made. */
    public static WebApplicationException toWebException(IncidentLogic.IncidentBuildError error) {
        // Each build error maps to a message key, and the video's urn goes with it as the
        // argument.
        switch (error.errorCode) {
            case VIDEO_NOT_DOWNLOADED:
                return new PssWebApplicationException("errorIncidentVideoNotDownloaded", error.urn);
            case VIDEO_DELETED:
                return new PssWebApplicationException("errorIncidentVideoDeleted", error.urn);
            case VIDEO_CANNOT_ADD_TO_INCIDENT:
            // VIDEO_CANNOT_ADD_TO_INCIDENT and any other code share the generic message.
            default:
                return new PssWebApplicationException("errorIncidentVideoCannotAdd", error.urn);
        }
    }

    /**
     * The clips for a new incident made from a video: the video alone or its whole recording, and
     * with sameOperatorFootage also the recordings of the same operator over the same time.
     */
    public static List<IncidentVideoClip> createNewClips(PssResource resource, PssHibernateThreadContext ctxt, long videoId,
                                                         boolean wholeRecording, boolean sameOperatorFootage) {
        // An unknown video id answers 404 with the id in the message.
        VideoFile videoFile = ctxt.db.videoFiles.get(videoId);
        if (videoFile == null) {
            throw notFound("Unknown video " + videoId);
        }
        PssVisit visit = resource.getVisit();
        List<IncidentVideoClip> clips = new ArrayList<>();
        try {
            // A null result from the logic counts as no clips.
            List<IncidentVideoClip> made = resource.getLogic().incidentLogic().createNewClipsFromVideo(visit, videoFile, wholeRecording);
            if (made != null) {
                clips.addAll(made);
            }
            // The same-operator search runs only if at least one clip was made, and the permission
            // is tested only then. A request with the flag that produces no clips is therefore not
            // refused.
            if (sameOperatorFootage && !clips.isEmpty()) {
                if (!resource.hasPermission(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE)) {
                    throw forbidden();
                }
                // The search is seeded from the first clip only.
                for (VideoFile other : findSameOperatorRecordings(resource, ctxt, clips.get(0))) {
                    // Each other recording is taken whole, whatever wholeRecording was for the
                    // first video.
                    List<IncidentVideoClip> more = resource.getLogic().incidentLogic().createNewClipsFromVideo(visit, other, true);
                    if (more != null) {
                        clips.addAll(more);
                    }
                }
            }
        } catch (IncidentLogic.IncidentBuildError e) {
            // Build errors from the first video and from the others are all turned into one web
            // answer, so a failure on any recording fails the whole request.
            throw toWebException(e);
        }
        return clips;
    }

    /**
     * The other recordings of the clip's operator that overlap the clip in time and that the
     * caller may see: the first file of each, in start order.
     */
    public static List<VideoFile> findSameOperatorRecordings(PssResource resource, PssHibernateThreadContext ctxt, IncidentVideoClip clip) {
        List<VideoFile> result = new ArrayList<>();
        List<VideoFile> clipFiles = clip.getVideoFiles();
        // The operator comes from the clip's first file. No files, no operator or no start time
        // gives an empty list.
        PssUserOrGroup operator = clipFiles == null || clipFiles.isEmpty() ? null : clipFiles.get(0).getOperator();
        if (operator == null || clip.getStartTimeStamp() == null) {
            return result;
        }
        VideoFileFilter filter = new VideoFileFilter();
        filter.start = clip.getStartTimeStamp();
        // A clip with no end shrinks the search window to its start instant.
        filter.end = clip.getEndTimeStamp() != null ? clip.getEndTimeStamp() : clip.getStartTimeStamp();
        filter.operators = List.of(operator);
        filter.visibility = VideoFileFilter.getPermittedVideoFileVisibility(resource.getVisit(), true, false, false, false, false, false);
        UUID own = clip.getRecordingIdentifier();
        Map<Object, VideoFile> firstOfRecording = new LinkedHashMap<>();
        // Results come sorted by start and are capped at MAX_SAME_OPERATOR_FILES, so matching
        // files past the first 500 are never examined.
        for (VideoFile vf : ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, new PagedSearchSpec(0, MAX_SAME_OPERATOR_FILES)).getResults()) {
            // Pre-recordings and files already in the clip are skipped.
            if (vf.isPreRecording() || clipFiles.contains(vf)) {
                continue;
            }
            UUID recording = vf.getRecordingIdentifier();
            // Files of the clip's own recording are skipped. If the clip has no recording id,
            // equals(null) is false, so nothing is skipped on this ground.
            if (recording != null && recording.equals(own)) {
                continue;
            }
            // The key is the recording id, or the file id when there is none, so each file without
            // a recording counts alone. With files A and B of recording R1 in start order and file
            // 7 with no recording, the result is A then 7: putIfAbsent keeps the earliest file and
            // the LinkedHashMap keeps the order.
            firstOfRecording.putIfAbsent(recording != null ? recording : vf.getId(), vf);
        }
        result.addAll(firstOfRecording.values());
        return result;
    }

    /**
     * Makes the given incidents children of the template incident (nested incidents).
     * @param checkAccess - true to require that the caller can see each child and may build
     *                    incidents from incidents
     */
    public static void createNewChildIncidents(PssResource resource, PssHibernateThreadContext ctxt, Incident templateIncident,
                                               List<Long> childIncidentIds, boolean checkAccess) {
        // The licence check comes before any lookup, so an unlicensed request fails even with an
        // empty id list.
        if (!PssOptionalFeature.hasNestedIncident()) {
            throw forbidden("Nested incidents are not licensed");
        }
        // The working list starts from the current children, so ids already attached pass the
        // checks below and are not added twice.
        List<Incident> children = new ArrayList<>(templateIncident.getChildIncidents() != null ? templateIncident.getChildIncidents() : List.of());
        for (Long childId : childIncidentIds) {
            Incident child = childId == null ? null : ctxt.db.incidents.getWithJoins(childId);
            // A null id, an unknown incident or a deleted one all answer 400.
            if (child == null || child.isDeleted()) {
                throw badRequest("Unknown incident " + childId);
            }
            // A child of any incident is refused unless it is already in this template's list, so
            // sending an existing child again is accepted.
            if (child.isChildIncident() && !children.contains(child)) {
                throw badRequest("Incident " + childId + " is already part of another incident");
            }
            // With checkAccess false, the permission and visibility checks are skipped entirely.
            if (checkAccess && (!resource.hasPermission(PssPermission.INCIDENT_CREATE_FROM_INCIDENT)
                    || !new IncidentAllowedActions(child, resource.getVisit(), ClipEditMode.CHILD).isVisible())) {
                throw forbidden();
            }
            // A duplicate id in the request is attached only once.
            if (!children.contains(child)) {
                child.setParentIncident(templateIncident);
                children.add(child);
            }
        }
        // The list is set back even when nothing new was added.
        templateIncident.setChildIncidents(children);
    }

    /**
     * Applies the DTO to the incident: a new owner (needs change-owner unless the incident is
     * new), the location (needs edit-location when it changes), the field values sent (as
     * {@link CustomFieldResourceUtil#parseUpdatedCustomFieldsFromDto} reads them) and the clips
     * (kept, changed, cloned from another incident, or made from videos). Clips of the incident
     * missing from the DTO's list are removed. A clip cloned from the original clip of an AI
     * redaction gives a redaction mapping, so the logic copies that redaction to the new clip.
     * The permission to make each clip change is checked again by
     * {@link IncidentEditPermissionChecker} when the logic saves.
     */
    public static UpdateIncidentEntityFromDtoResult updateIncidentEntityFromDto(PssResource resource, Incident incident, IncidentAdto dto,
                                                                                PssVisit visit, ClipEditMode incidentEditMode,
                                                                                boolean cloned, IncidentAllowedActions actions) {
        // Both collections are filled during the clip loop and returned to the caller, which
        // passes them on to the logic.
        Map<IncidentVideoClip, Long> clonedFromClipMap = new HashMap<>();
        List<CalipsaRedactionLogic.ClipToRenderMapping> redactionMappings = new ArrayList<>();
        // For a transient incident, the DTO's owner is not applied here.
        if (dto.owner != null && !incident.isTransient()) {
            PssUserOrGroup owner = resource.sanitizeUserFromDto(dto.owner, false, "errorIncidentOwnerGroup");
            // Sending the current owner needs no permission and leaves the owner change time
            // alone.
            if (!Objects.equals(owner, incident.getOwner())) {
                if (!actions.canChangeOwner()) {
                    throw forbidden("Not allowed to change the owner");
                }
                incident.setOwner(owner);
                incident.setLastOwnerChangeTime(new Date());
            }
        }
        GeoLocation location = GeoLocationAdto.toLocation(dto.location);
        // A location absent from the DTO converts to null and skips the check; only a different,
        // non-null location needs canEditLocation.
        if (location != null && !location.equals(incident.getLocation()) && !actions.canEditLocation()) {
            throw forbidden("Not allowed to change the location");
        }
        // Stays null when the DTO sends no field values.
        Map<CustomField, Variant> properties = null;
        if (dto.customFields != null) {
            CustomFieldSet fieldSet = resource.getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
            // The parsed values are copied into a new HashMap so that entries can be added below.
            properties = new HashMap<>(CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fieldSet, incident, dto.customFields, visit, false));
            // a field cleared by the DTO is absent from the parsed values: null removes it
            for (CustomField field : incident.getProperties().keySet()) {
                // Example: the incident has fields A and B and the DTO's parse yields only A, so
                // the map becomes {A: new value, B: null}.
                properties.putIfAbsent(field, null);
            }
        }
        List<IncidentVideoClip> clips = null;
        if (dto.clips != null) {
            clips = new ArrayList<>();
            // A separate read-only context is used to look up clone sources, redaction projects
            // and videos.
            try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
                for (IncidentVideoClipAdto clipDto : dto.clips) {
                    // Null entries in the clip list are ignored rather than refused.
                    if (clipDto == null) {
                        continue;
                    }
                    // Ids are matched only against this incident's own clips; an id that does not
                    // match falls through to cloning or a new clip.
                    IncidentVideoClip clip = existingClip(incident, clipDto.id);
                    // clonedFromId is used only when no own clip matched.
                    if (clip == null && clipDto.clonedFromId != null) {
                        IncidentVideoClip source = ctxt.db.incidentVideoClips.get(clipDto.clonedFromId);
                        if (source == null) {
                            throw badRequest("Unknown clip " + clipDto.clonedFromId);
                        }
                        clip = new IncidentVideoClip(source);
                        clonedFromClipMap.put(clip, clipDto.clonedFromId);
                        RedactionProject project = ctxt.db.redactionProjects.findForClip(clipDto.clonedFromId);
                        // A mapping is made only when the source is the project's original clip.
                        // With no render yet, the mapping carries a null redacted clip.
                        if (project != null && clipDto.clonedFromId.equals(project.getOriginalClip().getId())) {
                            RedactionProjectRender render = project.getLatestRender();
                            redactionMappings.add(new CalipsaRedactionLogic.ClipToRenderMapping(clip, project.getComposedClip(),
                                    render == null ? null : render.getRedactedClip()));
                        }
                    } else if (clip == null) {
                        // An entry with neither a matching id nor clonedFromId is built from its
                        // videos.
                        clip = newClip(ctxt, clipDto);
                    }
                    // The DTO's notes, streams and times are applied to kept, cloned and new clips
                    // alike.
                    applyClipDto(clip, clipDto);
                    // A clip left out of this list is not kept in the incident.
                    clips.add(clip);
                }
            }
        }
        incident.update(location, clips, properties, null);
        return new UpdateIncidentEntityFromDtoResult(redactionMappings, clonedFromClipMap);
    }

    // Linear search by id; a null id or an incident with no clips gives null.
    private static IncidentVideoClip existingClip(Incident incident, Long clipId) {
        if (clipId == null || incident.getClips() == null) {
            return null;
        }
        for (IncidentVideoClip clip : incident.getClips()) {
            if (clipId.equals(clip.getId())) {
                return clip;
            }
        }
        return null;
    }

    /** A clip over the videos the DTO names, for its start and length. */
    private static IncidentVideoClip newClip(PssHibernateThreadContext ctxt, IncidentVideoClipAdto clipDto) {
        // A new clip needs at least one video; a null or empty list answers 400.
        if (clipDto.videoIds == null || clipDto.videoIds.isEmpty()) {
            throw badRequest("Clip without videos");
        }
        List<VideoFile> videos = new ArrayList<>();
        for (Long videoId : clipDto.videoIds) {
            VideoFile vf = videoId == null ? null : ctxt.db.videoFiles.get(videoId);
            if (vf == null) {
                // A null id or an unknown video fails the whole DTO with 400.
                throw badRequest("Unknown video " + videoId);
            }
            videos.add(vf);
        }
        // Without a start time, the first video's start is used, and the device also comes from
        // the first video.
        Date start = clipDto.startTime != null ? clipDto.startTime : videos.get(0).getStartTimeStamp();
        // The length is rounded to milliseconds: 12.3456 s gives 12346 ms. A null start leaves the
        // end null too.
        Date end = start == null ? null : new Date(start.getTime() + Math.round(clipDto.durationSeconds * 1000));
        // The creation and edit stamps share one instant.
        Date now = new Date();
        return new IncidentVideoClip(videos.get(0).getDevice(), start, end, clipDto.notes, clipDto.bookmarks, clipDto.annotationConfig,
                now, now, videos, clipDto.audioStreamIndex, clipDto.videoStreamIndex);
    }

    /** Copies the editable parts of the DTO into the clip. */
    private static void applyClipDto(IncidentVideoClip clip, IncidentVideoClipAdto clipDto) {
        // Only a real difference moves the edit timestamp.
        boolean changed = false;
        if (!Objects.equals(clipDto.notes, clip.getNotes())) {
            clip.setNotes(clipDto.notes);
            changed = true;
        }
        if (!Objects.equals(clipDto.bookmarks, clip.getBookmarkConfig())) {
            clip.setBookmarkConfig(clipDto.bookmarks);
            changed = true;
        }
        if (!Objects.equals(clipDto.annotationConfig, clip.getAnnotationConfig())) {
            clip.setAnnotationConfig(clipDto.annotationConfig);
            changed = true;
        }
        // Both stream indexes are written whenever either one differs.
        if (clipDto.audioStreamIndex != clip.getAudioStreamIndex() || clipDto.videoStreamIndex != clip.getVideoStreamIndex()) {
            clip.setAudioStreamIndex(clipDto.audioStreamIndex);
            clip.setVideoStreamIndex(clipDto.videoStreamIndex);
            changed = true;
        }
        // Without a start time in the DTO, the bounds are left alone and durationSeconds is
        // ignored.
        if (clipDto.startTime != null) {
            Date end = new Date(clipDto.startTime.getTime() + Math.round(clipDto.durationSeconds * 1000));
            Date oldEnd = clip.getEndTimeStamp();
            // a millisecond either way is rounding of the length, not a change
            if (!clipDto.startTime.equals(clip.getStartTimeStamp()) || oldEnd == null || Math.abs(oldEnd.getTime() - end.getTime()) > 1) {
                clip.setStartTimeStamp(clipDto.startTime);
                clip.setEndTimeStamp(end);
                changed = true;
            }
        }
        if (changed) {
            // A clip just built by newClip already has this stamp, and the next line moves it only
            // if something differed.
            clip.setEditTimeStamp(new Date());
        }
    }
}
