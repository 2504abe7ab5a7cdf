/*
 * Package-private Gson target that mirrors the response JSON: metadata plus results, then
 * channels, alternatives, optional paragraphs with sentences, and word timings. Fields are public
 * and mutable, filled by reflection, and any absent key leaves its field at the Java default.
 */
package com.albenex.pss.manager.transcription.model.json;

import java.util.List;
import java.util.Map;

class TranscriptionResponse {
    public Metadata metadata;
    public Results results;

    public static class Metadata {
        public String requestId;
        public String sha256;
        public String created;
        /**
         * Used as the end time when a whole transcript becomes a single sentence.
         */
        public double duration;
        public int channels;
        /**
         * Passed unchanged into AutomatedTranscription.
         */
        public Map<String, String> extra;
        public List<String> models;
    }

    public static class Results {
        public List<Channel> channels;
    }

    public static class Channel {
        public List<Alternative> alternatives;
    }

    public static class Alternative {
        public String transcript;
        public ParagraphGroup paragraphs;
        public List<SingleWord> words;
    }

    public static class ParagraphGroup {
        public String transcript;
        public List<Paragraph> paragraphs;
    }

    public static class Paragraph {
        public List<Sentence> sentences;
        /**
         * Primitive, so an absent key reads as 0; it is used only when speakerName is blank.
         */
        public int speaker;
        public String speakerName;
        public double start;
        public double end;
    }

    public static class Sentence {
        public String text;
        public double start;
        public double end;
    }

    public static class SingleWord {
        public String word;
        /**
         * Preferred over word when not empty.
         */
        public String punctuatedWord;
        public double start;
        public double end;
        /**
         * Boxed, so an absent value stays null, which the converter treats as speaker 0.
         */
        public Integer speaker;
    }
}
