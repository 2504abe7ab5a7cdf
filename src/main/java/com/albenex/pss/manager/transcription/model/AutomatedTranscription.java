/*
 * Immutable value holding the result of a transcription: added metadata, the speaker list,
 * sentences keyed by their time range, and the raw JSON they came from.
 */
package com.albenex.pss.manager.transcription.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record AutomatedTranscription(Map<String, String> addedMetadata, List<String> speakers,
                                     Map<StartAndEnd, SentenceAndSpeaker> timeToSentences, String rawJson) {

    /**
     * Uses immutable empty collections and an empty string in place of nulls.
     */
    public static AutomatedTranscription empty() {
        return new AutomatedTranscription(
                Collections.emptyMap(),
                Collections.emptyList(),
                Collections.emptyMap(),
                "");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AutomatedTranscription that &&
                Objects.equals(speakers, that.speakers) &&
                Objects.equals(addedMetadata, that.addedMetadata) &&
                Objects.equals(timeToSentences, that.timeToSentences) &&
                Objects.equals(rawJson, that.rawJson);
    }

    @Override
    public int hashCode() {
        // Hashing only rawJson stays consistent with equals, because equal instances must share
        // rawJson; instances that differ only in the other fields share a hash.
        return Objects.hash(rawJson);
    }
}
