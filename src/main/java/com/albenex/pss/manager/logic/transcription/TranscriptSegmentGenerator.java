/*
 * Turns a speech-to-text JSON response into timed, speaker-labelled text segments, and separately
 * estimates spoken duration from plain text. extractSegments parses the tree and takes word arrays
 * from the non-empty utterances array, or else from the first alternative of the first channel.
 * Each word array goes to buildSegmentsFromWords, which gathers consecutive words into a shared
 * buffer. It calls flush to emit a segment whenever the speaker changes or the word cap is
 * reached, and once more after the last word.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TranscriptSegmentGenerator {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Counted in words, not characters; a value of 1 or less yields one word per segment.
     */
    private final int maxSegmentLength;

    public TranscriptSegmentGenerator(int maxSegmentLength) {
        this.maxSegmentLength = maxSegmentLength;
    }

    public static double estimateDurationFromText(String text) {
        // Null or blank text counts as zero words; trimming first keeps split from producing a
        // leading empty token.
        int wordCount = text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
        double durationMinutes = (double) wordCount / 120.0; // average is about 120wpm
        // Example: 240 words give 2.0 minutes, returned as 120.0 seconds.
        return durationMinutes * 60.0;
    }

    /**
     * Returns a list of segments parsed out of the JSON response from Deepgram.
     * Speaker is preserved for each segment.
     */
    public List<TranscriptSegment> extractSegments(String json) throws IOException {
        JsonFactory factory = mapper.getFactory();
        try (JsonParser parser = factory.createParser(json)) {
            JsonNode root = mapper.readTree(parser);
            JsonNode results = root.path("results");

            List<TranscriptSegment> segments = new ArrayList<>();

            JsonNode utterances = results.path("utterances");
            if (utterances.isArray() && !utterances.isEmpty()) {
                // normal multi-speaker case with utterances
                for (JsonNode utt : utterances) {
                    // A missing speaker field becomes the empty string, so every segment built
                    // from this utterance gets that fixed label.
                    String speaker = utt.path("speaker").asText("");
                    JsonNode words = utt.path("words");
                    segments.addAll(buildSegmentsFromWords(words, speaker));
                }
            } else {
                // fallback to channels->words (single speaker)
                JsonNode words = results
                        .path("channels")
                        .path(0)
                        .path("alternatives")
                        .path(0)
                        .path("words");
                // A null fixed speaker makes buildSegmentsFromWords read the speaker from each
                // word instead.
                segments.addAll(buildSegmentsFromWords(words, null));
            }
            return segments;
        }
    }

    private List<TranscriptSegment> buildSegmentsFromWords(JsonNode wordsArray, String fixedSpeaker) {
        List<TranscriptSegment> out = new ArrayList<>();
        // A missing or non-array node yields an empty list rather than an error.
        if (!wordsArray.isArray()) return out;
        StringBuilder buffer = new StringBuilder();
        String currentSpeaker = fixedSpeaker;
        double startTime = 0.0;
        double endTime = 0.0;
        int wordCount = 0;
        for (JsonNode wordNode : wordsArray) {
            String speaker = fixedSpeaker != null ? fixedSpeaker : wordNode.path("speaker").asText("");
            String word = wordNode.path("punctuated_word").asText();  // use readable text ('punctuated_word', have 'word' available)
            double time = wordNode.path("start").asDouble(0.0);
            // currentSpeaker is null only before the first word when no fixed speaker is given, so
            // the first word never counts as a change.
            boolean speakerChanged = currentSpeaker != null && !speaker.equals(currentSpeaker);
            // Example with a cap of 3: the fourth word sees wordCount 3, so the first three words
            // are flushed before it starts a new segment.
            if (speakerChanged || wordCount >= maxSegmentLength) {
                flush(buffer, currentSpeaker, startTime, endTime, out);
                currentSpeaker = speaker;
                startTime = 0.0;
                wordCount = 0;
            }
            // After a flush the buffer is empty, so the speaker of the segment is set from its
            // first word.
            if (buffer.isEmpty()) {
                currentSpeaker = speaker;
            }
            if (!buffer.isEmpty()) buffer.append(' ');
            buffer.append(word);
            // The segment's start is taken from its first word, even when that word starts at 0.0.
            if (wordCount == 0) startTime = time;
            // Overwritten on every word, so a segment ends at the end time of its last word.
            endTime = wordNode.path("end").asDouble(0.0);
            wordCount++;
        }
        flush(buffer, currentSpeaker, startTime, endTime, out);
        return out;
    }

    private void flush(StringBuilder buf, String speaker, double startTime, double endTime, List<TranscriptSegment> out) {
        if (buf.isEmpty()) return;
        TranscriptSegment segment = new TranscriptSegment();
        // Speaker is never null here, because a non-empty buffer always had currentSpeaker set; an
        // absent speaker gives the bare prefix.
        segment.setSpeaker("speaker_" + speaker);
        segment.setText(buf.toString());
        segment.setStartOffset(startTime);
        segment.setEndOffset(endTime);
        out.add(segment);
        // Clearing the buffer is what lets the caller detect the start of the next segment through
        // buffer.isEmpty().
        buf.setLength(0);
    }

}
