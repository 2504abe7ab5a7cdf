/*
 * Serves transcription lookups from the database. Each method opens its own read-only context from
 * Logic, queries jobs, transcripts, segments, video files, clips, export jobs or the export
 * profile, and returns the result after the context has closed. Associations the results will need
 * later are initialised while the context is still open. Where several jobs match one media item,
 * some methods pick the newest by creation time and others take the first in query order. The
 * rebuild methods turn a job's original video, recording or clip back into TranscriptJobVideoFile
 * entries.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

public class  GetFromDatabase {
    private final Logic logic;

    public GetFromDatabase(Logic logic) {
        this.logic = logic;
    }

    public TranscriptJob jobForId(Long jobId) {
        TranscriptJob job;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            job = ctxt.db.transcriptJobs.getById(jobId);
            ctxt.initialise(job);
            // The video file list and transcript file are loaded only for a found job, so they can
            // be read after the context closes.
            if (job != null) {
                ctxt.initialise(job.getVideoFiles());
                ctxt.initialise(job.getTranscriptFile());
            }
        }
        return job;

    }

    public TranscriptJob jobForMediaId(Long videoId, int audioStreamIndex) {
        return findAndReturnLatestForId(videoId, (id, ctxt) -> ctxt.db.transcriptJobs.findByOriginalVideoId(id, audioStreamIndex));
    }

    public TranscriptJob jobForClipId(Long clipId) {
        return findAndReturnLatestForId(clipId, (id, ctxt) -> ctxt.db.transcriptJobs.findByClipId(id));
    }

    /**
     * The query runs inside the context, and choosing among the results happens after it closes,
     * using only createdAt. An empty result gives null, and jobs created at 10:00 and 11:00 give
     * the 11:00 one.
     */
    private TranscriptJob findAndReturnLatestForId(Long id, BiFunction<Long, PssHibernateThreadContext, List<TranscriptJob>> databaseFindCall) {
        List<TranscriptJob> job;

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            job = databaseFindCall.apply(id, ctxt);
        }
        if (job.isEmpty()) {
            return null;
        }
        return job.stream()
                .max(Comparator.comparing(TranscriptJob::getCreatedAt))
                .orElse(null);
    }

    TranscriptJob findByExportId(Long id) {
        TranscriptJob transcriptJob;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            transcriptJob = ctxt.db.transcriptJobs.findByExportJobId(id);
        }
        return transcriptJob;
    }

    /**
     * The query result is copied into a new mutable list built outside the context.
     */
    List<TranscriptJob> findAll() {
        List<TranscriptJob> found = new LinkedList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            found.addAll(ctxt.db.transcriptJobs.findAll());
        }
        return found;
    }

    public Transcript transcript(Long id) {
        Transcript transcript;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            transcript = ctxt.db.transcripts.get(id);
        }
        return transcript;
    }

    /**
     * A clip transcript with this ID is tried first, with a video transcript as the fallback, so a
     * clip and a video sharing an ID number resolve to the clip. A miss costs two queries in
     * separate contexts.
     */
    Transcript transcriptForMedia(Long mediaId, Integer audioStreamIndex) {
        Transcript transcript = transcriptForClip(mediaId, audioStreamIndex);
        return transcript != null ? transcript : transcriptForVideo(mediaId, audioStreamIndex);
    }

    Transcript transcriptForVideo(Long videoId, Integer audioStreamIndex) {
        return transcript(videoId, Transcript.TranscriptMediaType.VIDEO, audioStreamIndex);
    }

    Transcript transcriptForClip(Long clipId, Integer audioStreamIndex) {
        return transcript(clipId, Transcript.TranscriptMediaType.CLIP, audioStreamIndex);
    }

    List<Transcript> allTranscriptsForClip(Long clipId) {
        return transcripts(clipId, Transcript.TranscriptMediaType.CLIP);
    }

    /**
     * The ID is matched together with the media type, so it stands for a clip ID as well as a
     * video ID.
     */
    private Transcript transcript(Long videoId, Transcript.TranscriptMediaType type, Integer audioStreamIndex) {
        Transcript transcript;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            transcript = ctxt.db.transcripts.getByMediaIdAndType(videoId, type, audioStreamIndex);
        }
        return transcript;
    }

    private List<Transcript> transcripts(Long videoId, Transcript.TranscriptMediaType type) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.transcripts.getByMediaIdAndTypeOnly(videoId, type);
        }
    }

    /**
     * Unlike jobForMediaId, this returns the first job in repository order, not the newest one.
     */
    TranscriptJob transcriptJobForVideo(Long videoId, Integer audioStreamIndex) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<TranscriptJob> jobs = ctxt.db.transcriptJobs.findByOriginalVideoId(videoId, audioStreamIndex);
            if (jobs.isEmpty()) {
                return null;
            }
            return jobs.getFirst();
        }
    }

    TranscriptJob transcriptJobForClip(Long clipId, Integer audioStreamIndex) {
        TranscriptJob transcriptJob;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            transcriptJob = ctxt.db.transcriptJobs.findByOriginalClipId(clipId, audioStreamIndex);
        }
        return transcriptJob;
    }

    /**
     * A null transcript gives an empty list without opening a context. Each segment is initialised
     * before the context closes.
     */
    List<TranscriptSegment> transcriptSegments(Transcript transcription) {
        LinkedList<TranscriptSegment> segments = new LinkedList<>();
        if (transcription == null) {
            return segments;
        }
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            ctxt.db.transcriptSegments.findForTranscription(transcription).stream()
                    .peek(ctxt::initialise)
                    .forEach(segments::add);
        }
        return segments;
    }

    /**
     * Appends files from every original source the job records, in the order video, recording,
     * clip. A job with several sources gets all of them, with duplicates kept.
     */
    List<TranscriptJobVideoFile> rebuildVideoFilesListForTranscriptJob(TranscriptJob job) {
        ArrayList<TranscriptJobVideoFile> list = new ArrayList<>();
        if (job.getOriginalVideoId() != null) {
            list.addAll(originalVideo(job));
        }
        if (job.getOriginalRecordingIdentifier() != null) {
            list.addAll(videosForRecordingId(job));
        }
        if (job.getOriginalClipId() != null) {
            list.addAll(clipVideoFiles(job));
        }
        return list;
    }

    /**
     * A missing original video gives an empty list; otherwise the list holds the files the
     * repository returns for that video's recording.
     */
    private List<TranscriptJobVideoFile> originalVideo(TranscriptJob job) {
        LinkedList<TranscriptJobVideoFile> list = new LinkedList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            VideoFile originalVideo = ctxt.db.videoFiles.get(job.getOriginalVideoId());
            List<VideoFile> result = originalVideo == null ? new ArrayList<>() : ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(originalVideo,
                    null, false);

            result.stream()
                    .map(TranscriptJobVideoFile::fromVideoFile)
                    .forEach(list::add);
        }
        return list;
    }

    private List<TranscriptJobVideoFile> videosForRecordingId(TranscriptJob job) {
        LinkedList<TranscriptJobVideoFile> list = new LinkedList<>();
        VideoFileFilter filter = new VideoFileFilter();
        filter.recordingId = job.getOriginalRecordingIdentifier();
        // Only one page, built from 0 and 500, is read, in ascending start-time order, and the
        // total count is not fetched.
        PagedSearchSpec pageSpec = new PagedSearchSpec(0, 500);
        pageSpec.setFetchTotalCount(false);
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<VideoFile> result = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, pageSpec).getResults();
            result.stream()
                    .map(TranscriptJobVideoFile::fromVideoFile)
                    .forEach(list::add);
        }
        return list;
    }

    private List<TranscriptJobVideoFile> clipVideoFiles(TranscriptJob job) {
        LinkedList<TranscriptJobVideoFile> list = new LinkedList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentVideoClip clip = ctxt.db.incidentVideoClips.get(job.getOriginalClipId());
            if (clip != null) {
                // The clip's first video file anchors the recording lookup. A missing clip, or a
                // clip with no files, gives an empty list.
                VideoFile originalClipVideo = clip.getVideoFiles().isEmpty() ? null : clip.getVideoFiles().getFirst();
                List<VideoFile> result = originalClipVideo == null ? new ArrayList<>() : ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(originalClipVideo,
                        null, false);
                result.stream()
                        .map(TranscriptJobVideoFile::fromVideoFile)
                        .forEach(list::add);
            }
        }
        return list;
    }

    /**
     * The job is re-read in this context and its video IDs are deduplicated in first-seen order,
     * then loaded in one batch and mapped back to that order. IDs with no video are dropped: IDs
     * 5, 3, 5, 9 with 9 missing give videos 5 and 3.
     */
    List<VideoFile> videosForTranscriptionJob(TranscriptJob transcriptJob) {
        LinkedList<VideoFile> videos;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            TranscriptJob job = ctxt.db.transcriptJobs.get(transcriptJob);
            if (job == null) {
                return Collections.emptyList();
            }
            List<Long> ids = job.getVideoFiles().stream()
                    .map(TranscriptJobVideoFile::getVideoFileId)
                    .distinct()
                    .toList();
            Map<Long, VideoFile> videoMap = ctxt.db.videoFiles.load(ids).stream()
                    .collect(Collectors.toMap(VideoFile::getId, v -> v));
            videos = ids.stream()
                    .map(videoMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedList::new));
        }
        return videos;
    }

    boolean transcriptJobExists(Long id) {
        boolean found;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            found = ctxt.db.transcriptJobs.exists(id);
        }
        return found;
    }

    ExportJob exportJobForId(Long exportJobId) {
        ExportJob exportJob;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            exportJob = ctxt.db.exportJobs.findWithJoins(exportJobId);
            if (exportJob != null) {
                // Export files and file space are initialised while the context is open, so they
                // can be read after it closes.
                Hibernate.initialize(exportJob.getExportFiles());
                Hibernate.initialize(exportJob.getFileSpace());
            }
        }
        return exportJob;
    }

    List<VideoFile> videoFilesForIds(List<Long> videoIds) {
        LinkedList<VideoFile> videoFiles = new LinkedList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Uses one lookup per ID, skips IDs with no video and keeps the input order.
            videoIds.stream().map(ctxt.db.videoFiles::get).filter(Objects::nonNull).forEach(videoFiles::add);
        }
        return videoFiles;
    }

    /**
     * Get the export profile for types {@link ExportProfileType#TRANSCRIPTION_COMPOSITION}
     *
     * @return the export profile or null
     */
    public ExportProfile exportProfile() {
        ExportProfile profile;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            profile = ctxt.db.exportProfiles.getForType(ExportProfileType.TRANSCRIPTION_COMPOSITION);
        }
        return profile;
    }

    /**
     * Unlike videosForTranscriptionJob, duplicate IDs are kept. The videos are read in a second
     * context through videoFilesForIds after the IDs are collected.
     */
    public List<VideoFile> getVideoFilesFor(TranscriptJob transcriptJob) {
        LinkedList<Long> videoIds = new LinkedList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            TranscriptJob job = ctxt.db.transcriptJobs.get(transcriptJob);
            if (job == null) {
                return Collections.emptyList();
            }
            ctxt.initialise(job.getVideoFiles().toArray());
            videoIds.addAll(job.getVideoFiles()
                    .stream()
                    .map(TranscriptJobVideoFile::getVideoFileId)
                    .toList());
        }
        return videoFilesForIds(videoIds);
    }

    public IncidentVideoClip getIncidentVideoClipFor(TranscriptJob transcriptJob) {
        IncidentVideoClip clip;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Uses the clip ID held on the passed job without re-reading the job; a job without a
            // clip ID gives null.
            Long clipId = transcriptJob.getOriginalClipId();
            clip = clipId != null ? ctxt.db.incidentVideoClips.get(clipId) : null;
        }
        return clip;
    }

    public IncidentVideoClip getIncidentVideoClipFor(long clipId) {
        IncidentVideoClip clip;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            clip = ctxt.db.incidentVideoClips.get(clipId);
        }
        return clip;
    }

    public List<TranscriptJob> transcriptJobsForClipVideos(IncidentVideoClip clip, int audioStreamIndex) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Matches jobs linked to any of the clip's own video files on the given audio stream.
            List<Long> videoIds = clip.getVideoFiles().stream()
                    .map(VideoFile::getId)
                    .toList();
            return ctxt.db.transcriptJobs.findByVideoIds(videoIds, audioStreamIndex);
        }
    }

    /**
     * Returns all transcript jobs linked to any of the given video IDs, or an
     * empty list when none are given. Unlike {@link #transcriptJobsForClipVideos},
     * this does not filter by audio stream index.
     */
    public List<TranscriptJob> transcriptJobsForVideoIds(Collection<Long> videoIds) {
        if (videoIds != null && !videoIds.isEmpty()) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                return ctxt.db.transcriptJobs.findByVideoIds(videoIds);
            }
        }
        return List.of();
    }
}
