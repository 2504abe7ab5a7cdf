/*
 * Turns incident clips grouped by recording hash into recording DTOs, one per map entry, each
 * holding its clip DTOs plus recording-level start time, duration, operator, device, device type,
 * media fields and allowed actions. For each recording it scans the clips once to pick an
 * end-of-recording file, any file and the first media type, and finds the earliest-starting file
 * separately. For audio or video with no end file among the clips, the last file is fetched from a
 * read-only repository. Duration, operator and device are shown only as far as the incident clip
 * field set and the allowed actions make them visible.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CreateIncidentRecordingsLogic {

    /**
     * Result order follows the map's entry order. Each map key becomes a recording id.
     */
    static List<IncidentRecordingAdto> createIncidentRecordingAdtos(Logic logic, PssVisit visit,
                                                             MediaGroupBatch mediaBatch,
                                                             IncidentAllowedActions actions,
                                                             Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode,
                                                             Map<String, List<IncidentVideoClip>> groupedClips, CFLocale locale) {

        return groupedClips.entrySet()
                .stream()
                .map(hashToClipList ->
                        createRecording(logic, visit, mediaBatch, actions, getClipMode, locale, hashToClipList.getKey(), hashToClipList.getValue()))
                .collect(Collectors.toList());
    }

    private static IncidentRecordingAdto createRecording(Logic logic, PssVisit visit,
                                                         MediaGroupBatch mediaBatch,
                                                         IncidentAllowedActions actions,
                                                         Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode,
                                                         CFLocale locale,
                                                         String recordingHash,
                                                         List<IncidentVideoClip> clips) {
        IncidentRecordingAdto recording = new IncidentRecordingAdto(recordingHash);

        VideoFileMediaType mediaType = null;
        VideoFile anyVideo = null;
        VideoFile lastVideo = null;

        // The earliest start across all clips, or null when no clip has files.
        VideoFile firstVideo = findEarliestStart(clips);
        CustomFieldSet incidentClipFieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_CLIP);

        // Each of the three trackers keeps the first value it finds. Clip DTOs are appended in
        // list order.
        for (IncidentVideoClip clip : clips) {

            // The first file flagged as end of recording, taken from the earliest clip that has
            // one.
            lastVideo = lastVideo != null ? lastVideo : getEndVideoOrNull(clip);
            // The first file of the first clip that has any files.
            anyVideo = anyVideo == null && !clip.getVideoFiles().isEmpty() ? clip.getVideoFiles().get(0) : anyVideo;
            // Taken from the first clip with a non-null type; later clips cannot change it.
            mediaType = mediaType != null ? mediaType : clip.getMediaType();

            IncidentVideoClipAdto clipAdto = IncidentsResource.createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, getClipMode, actions, locale);

            recording.clips.add(clipAdto);
        }

        // A null or other media type skips both the duration and the repository lookup.
        boolean isAudioOrVideo = mediaType == VideoFileMediaType.AUDIO || mediaType == VideoFileMediaType.VIDEO;

        // no clip holds the end of the recording, so look it up
        if (lastVideo == null && anyVideo != null) {
            // For audio or video this queries the repository; otherwise anyVideo itself serves as
            // the last file.
            lastVideo = getLastVideo(logic, anyVideo, isAudioOrVideo);
        }

        // Starts empty, so mediaFields is an empty list rather than null when no last file is
        // known.
        ArrayList<CustomFieldAdto> clipFieldsAdto = new ArrayList<>();
        if (lastVideo != null) {
            Date startTime = getStartOfRecording(firstVideo, lastVideo);

            setDurationIfAudioOrVideo(actions, recording, lastVideo, incidentClipFieldSet, isAudioOrVideo, startTime);

            setMediaFields(logic, visit, actions, locale, lastVideo, clipFieldsAdto);

            setRecordingOperator(actions, recording, lastVideo, incidentClipFieldSet);
            setRecordingDevice(actions, recording, lastVideo, incidentClipFieldSet);
            setRecordingDeviceType(recording, lastVideo);

            recording.startTime = startTime;
        }

        // This fallback applies when no last file was found or the computed start is null, and
        // only when the known file has index 0.
        if (recording.startTime == null && anyVideo != null && anyVideo.getIndex() == 0) {
            recording.startTime = anyVideo.getStartTimeStamp();
        }

        recording.mediaFields = clipFieldsAdto;

        // Allowed actions depend only on the visit and the media type, not on the individual
        // clips.
        IncidentRecordingAllowedActions allowedActions = new IncidentRecordingAllowedActions(visit, mediaType);
        recording.allowedActions = allowedActions.asString();

        return recording;
    }

    private static void setDurationIfAudioOrVideo(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet, boolean isAudioOrVideo, Date startTime) {
        if (isAudioOrVideo) {
            setDurationsIntoRecordingAdto(recording, startTime, lastVideo, durationVisible(actions, incidentClipFieldSet));
        }
    }

    private static void setMediaFields(Logic logic, PssVisit visit, IncidentAllowedActions actions, CFLocale locale, VideoFile lastVideo, ArrayList<CustomFieldAdto> clipFieldsAdto) {
        if (PssOptionalFeature.hasMediaProps()) {
            CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);

            clipFieldsAdto.addAll(CustomFieldResourceUtil.createAdtos(lastVideo, fields, actions, visit.getClientBundle(), true, locale));
        }
    }

    /**
     * Duration is visible only when the singleton CLIP_DURATION field is visible under the given
     * actions.
     */
    private static boolean durationVisible(IncidentAllowedActions actions, CustomFieldSet incidentClipFieldSet) {
        return actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DURATION));
    }

    private static void setRecordingDeviceType(IncidentRecordingAdto recording, VideoFile lastVideo) {
        // Set only for source devices; otherwise deviceType keeps its default.
        if (lastVideo.getDevice().isSource()) {
            recording.deviceType = VideoClipAdto.SpecialDeviceType.SOURCE;
        }
    }

    private static void setRecordingDevice(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet) {
        if (actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DEVICE))) {
            recording.deviceName = lastVideo.getDevice().getDisplayId();
        }
    }

    private static void setRecordingOperator(IncidentAllowedActions actions, IncidentRecordingAdto recording, VideoFile lastVideo, CustomFieldSet incidentClipFieldSet) {
        if (actions.isVisibleCustomField(incidentClipFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_OPERATOR))) {
            recording.operator = UserNameAdto.convert(lastVideo.getOperator());
        }
    }

    private static VideoFile getEndVideoOrNull(IncidentVideoClip clip) {
        return clip.getVideoFiles()
                .stream()
                .filter(videoFile -> videoFile.isEndOfRecording() != null && videoFile.isEndOfRecording())
                .findFirst()
                .orElse(null);
    }

    private static VideoFile findEarliestStart(List<IncidentVideoClip> clips) {
        VideoFile firstVideo = null;
        for (IncidentVideoClip clip : clips) {

            // Sorts each clip's files by start time and keeps the earliest.
            Optional<VideoFile> firstInClip = clip.getVideoFiles()
                    .stream()
                    .sorted(Comparator.comparing(VideoFile::getStartTimeStamp))
                    .findFirst();

            if (earlierVideoInClip(firstVideo, firstInClip)) {
                firstVideo = firstInClip.get();
            }
        }
        return firstVideo;
    }

    private static boolean earlierVideoInClip(VideoFile firstVideo, Optional<VideoFile> firstInClip) {
        // Only a strictly earlier start replaces the current one, so on a tie the earlier clip's
        // file wins.
        return firstInClip.isPresent() && (firstVideo == null || firstVideo.getStartTimeStamp().after(firstInClip.get().getStartTimeStamp()));
    }

    /**
     * Takes the last element of the repository's list for the recording; the repository is closed
     * by try-with-resources.
     */
    private static VideoFile getLastVideo(Logic logic, VideoFile anyVideo, boolean isAudioOrVideo) {
        if (isAudioOrVideo) {
            EntityRepositoryFactory entityRepositoryFactory = logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
            try (VideoFileRepository videoFileRepository = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {
                List<VideoFile> allVideosInRecording = videoFileRepository.findInSameRecording(anyVideo, false, true);
                return allVideosInRecording.get(allVideosInRecording.size() - 1);
            }
        } else {
            return anyVideo;
        }
    }

    /**
     * The duration is computed whenever both times exist. For 10:00:00.000 to 10:01:30.500 the
     * difference is 90500 ms, giving 90.5 seconds. The visible copy is set only when setDuration
     * is true.
     */
    private static void setDurationsIntoRecordingAdto(IncidentRecordingAdto recording, Date startOfRecording, VideoFile last, boolean setDuration) {
        Date endOfRecording = last.getEndTimeStamp();

        if (startOfRecording != null && endOfRecording != null) {
            long diffInMs = endOfRecording.getTime() - startOfRecording.getTime();
            recording.durationInSeconds = (double)diffInMs / 1000;

            if (setDuration) {
                recording.visibleDurationSeconds = recording.durationInSeconds;
            }
        }
    }

    /**
     * Prefers the recording start stored on the last file, then the first file's own start, and
     * returns null when neither is available.
     */
    private static Date getStartOfRecording(VideoFile first, VideoFile last) {
        if (last.getRecordingStartTimeStamp() != null) {
            return last.getRecordingStartTimeStamp();
        }
        else if (first != null) {
            return first.getStartTimeStamp();
        }
        else {
            return null;
        }
    }
}
