/*
 * Pairs a speaker with the text spoken in one time range; used as map values in
 * AutomatedTranscription.
 */
package com.albenex.pss.manager.transcription.model;

import java.util.Objects;

public record SentenceAndSpeaker(String speaker, String sentences) {
    @Override
    public boolean equals(Object o) {
        // Equality needs both fields to match; null fields compare equal to null.
        return o instanceof SentenceAndSpeaker that && Objects.equals(speaker, that.speaker) && Objects.equals(sentences, that.sentences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(speaker, sentences);
    }
}
