/*
 * Simulates transcription: segments come from the job's metadata instead of the video file, and
 * they are saved with a transcript built for the job. The entry point validates the job, picks the
 * first video's id and hands off to createAndSaveTranscript.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;

import java.io.File;
import java.util.List;

public class MockedUpTranscriptionBuilder extends AbstractTranscriptionManager {

    public MockedUpTranscriptionBuilder(Logic logic){
        super(logic);
    }

    @Override
    public void executeJobAndSaveTranscript(TranscriptJob job, List<VideoFile> videos, IncidentVideoClip clip, File ignored) {
        if (debug) LOG.warn("Using SIMULATED transcript generation for %s", job.getId());

        if (!checkJobPreconditionsValid(job, videos, clip)) return;
        // If the preconditions pass, a null or empty video list still saves a transcript, with a
        // null video id.
        createAndSaveTranscript(job, videos == null || videos.isEmpty() ? null : videos.getFirst().getId(), clip);
    }

    private void createAndSaveTranscript(TranscriptJob job, Long videoId, IncidentVideoClip clip) {
        TranscriptSegmentGenerator segmentGenerator = new TranscriptSegmentGenerator(8);

        try {
            saveTranscriptToDb(logic, buildTranscript(job, videoId, clip), segmentGenerator.extractSegments(job.getMetadata()));

        } catch (Exception e) {
            // Failures are only logged here, so the caller gets no sign that nothing was saved.
            LOG.error("Failed to process transcriptionResponse job metadata for job ID %d: %s", job.getId(), e.getMessage());
        }
    }
}
