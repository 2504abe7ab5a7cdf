/*
 * Turns a JSON speech-transcription response into an AutomatedTranscription made of timed
 * sentences, each labelled with a speaker. Gson parses the text into TranscriptionResponse,
 * mapping snake_case keys to fields, and the result may be checked for structure first. Every
 * alternative of every channel then writes into one shared, insertion-ordered speaker list and one
 * TreeMap keyed by StartAndEnd. Each alternative uses its paragraph sentences if it has any, else
 * it segments its word list, else it keeps the whole transcript. Word segmentation is greedy: it
 * caps each segment by words, code points and seconds, breaks at once on terminal punctuation,
 * long pauses or speaker changes, and otherwise picks a scored clause or pause break near an
 * evenly balanced point.
 */
package com.albenex.pss.manager.transcription.model.json;

import com.albenex.pss.manager.transcription.model.AutomatedTranscription;
import com.albenex.pss.manager.transcription.model.SentenceAndSpeaker;
import com.albenex.pss.manager.transcription.model.StartAndEnd;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * When debug is true, the raw JSON is logged before every parse.
 */
public record JsonToResultConvertor(boolean debug) {
    private static final Log LOG = Log.makeLog();

    public static final String DEFAULT_SPEAKER = "Speaker 0";
    /**
     * Limits applied in findHardEndIndex: a segment stops growing before it exceeds 16 words, 80
     * code points (counting one space between words) or 6 seconds from its first word's start to
     * its last word's end.
     */
    private static final int MAX_SENTENCE_WORDS = 16;
    private static final int MAX_SEGMENT_CODE_POINTS = 80;
    /**
     * Soft breaks are only considered from the fourth word of a segment onward, which keeps very
     * short fragments from forming.
     */
    private static final int MIN_WORDS_BEFORE_SOFT_BREAK = 4;
    private static final double MAX_SENTENCE_SECONDS = 6.0;
    /**
     * A pause of at least 0.75 s after a word forces a break; a pause of at least 0.3 s only makes
     * the word a soft-break candidate.
     */
    private static final double SENTENCE_GAP_SECONDS = 0.75;
    private static final double SOFT_SENTENCE_GAP_SECONDS = 0.3;

    /**
     * Each word is tested against its last code point after trailing quotes and brackets are
     * skipped; indexOf(int) matches whole code points.
     */
    private static final String TERMINAL_PUNCTUATION = ".?!…。．！？؟۔।॥";
    private static final String CLAUSE_PUNCTUATION = ",;:–—‥、，；：،؛";

    /**
     * Null or empty input gives an empty result without parsing; otherwise the parsed object goes
     * straight to conversion without the structural checks done by convertValidatedResponse.
     */
    public AutomatedTranscription convertResponse(String jsonInput) {
        if(StringUtil.isEmpty(jsonInput)) {
            LOG.warn("Got empty json, returning empty result");
            return AutomatedTranscription.empty();
        }
        return convertResponse(parseResponse(jsonInput), jsonInput);
    }

    /**
     * There is no empty-input shortcut here: a null parse result or any missing list fails
     * validation with JsonParseException before conversion starts.
     */
    public AutomatedTranscription convertValidatedResponse(String jsonInput) {
        TranscriptionResponse response = parseResponse(jsonInput);
        validateResponse(response);
        return convertResponse(response, jsonInput);
    }

    private TranscriptionResponse parseResponse(String jsonInput) {
        if(debug) {
            LOG.info("Converting json to result object:\n======\n" + jsonInput);
        }
        // A new Gson is built on each call; the naming policy reads keys such as punctuated_word
        // and speaker_name into punctuatedWord and speakerName.
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
                .fromJson(jsonInput, TranscriptionResponse.class);
    }

    /**
     * Requires metadata, results, a channels list and an alternatives list in every channel, and
     * none of these lists may contain null elements; empty lists pass.
     */
    private static void validateResponse(TranscriptionResponse response) {
        if(response == null || response.metadata == null || response.results == null) {
            throw new JsonParseException("Transcription response must contain metadata and results objects");
        }

        for(TranscriptionResponse.Channel channel : requiredElements(response.results.channels, "results.channels")) {
            for(TranscriptionResponse.Alternative alternative : requiredElements(channel.alternatives, "channel.alternatives")) {
                validateAlternative(alternative);
            }
        }
    }

    /**
     * Words and paragraphs are optional, but a words list that is present may not hold nulls, and
     * paragraphs that are present need non-null sentences with non-null text.
     */
    private static void validateAlternative(TranscriptionResponse.Alternative alternative) {
        if(alternative.words != null) {
            requiredElements(alternative.words, "alternative.words");
        }

        if(alternative.paragraphs == null || alternative.paragraphs.paragraphs == null) {
            return;
        }
        for(TranscriptionResponse.Paragraph paragraph : requiredElements(alternative.paragraphs.paragraphs, "alternative.paragraphs.paragraphs")) {
            for(TranscriptionResponse.Sentence sentence : requiredElements(paragraph.sentences, "paragraph.sentences")) {
                if(sentence.text == null) {
                    throw new JsonParseException("sentence.text must not be null");
                }
            }
        }
    }

    /**
     * Returns the same list so the check can sit directly in a for-each header.
     */
    private static <T> List<T> requiredElements(List<T> elements, String field) {
        if(elements == null || elements.stream().anyMatch(Objects::isNull)) {
            throw new JsonParseException(field + " must be an array without null elements");
        }
        return elements;
    }

    private static AutomatedTranscription convertResponse(TranscriptionResponse result, String jsonInput) {
        // Channels and their alternatives are flattened in document order, so earlier channels add
        // their speakers to the list first.
        List<TranscriptionResponse.Alternative> channelResults = result.results.channels.stream()
                .flatMap(ch -> ch.alternatives.stream())
                .toList();
        List<String> speakers = new LinkedList<>();
        // Sentences are ordered by StartAndEnd; if two alternatives produce the same key, the
        // later put replaces the earlier sentence.
        Map<StartAndEnd, SentenceAndSpeaker> sentencesAndTimes = new TreeMap<>();
        channelResults.forEach(alternative -> addAlternativeInfo(
                alternative,
                result.metadata.duration,
                speakers,
                sentencesAndTimes));
        return new AutomatedTranscription(
                result.metadata.extra,
                speakers,
                sentencesAndTimes,
                jsonInput);
    }

    /**
     * The three sources are tried in turn; recordingDuration is only used in the last one, where
     * the whole transcript spans from 0 to the metadata duration.
     */
    private static void addAlternativeInfo(TranscriptionResponse.Alternative alternative, double recordingDuration,
                                           List<String> speakers, Map<StartAndEnd, SentenceAndSpeaker> sentences) {
        if(alternative.paragraphs != null && !CollectionUtil.isEmpty(alternative.paragraphs.paragraphs)) {
            alternative.paragraphs.paragraphs.forEach(paragraph -> addInParagraphInfo(
                    paragraph,
                    alternative.words,
                    speakers,
                    sentences));
            return;
        }

        if(!CollectionUtil.isEmpty(alternative.words)) {
            LOG.warn("No paragraphs in result; constructing sentences from word timestamps");
            addSentencesFromWords(alternative.words, null, speakers, sentences);
            return;
        }

        if(!StringUtil.isEmpty(alternative.transcript)) {
            LOG.warn("No paragraphs or words in result; adding whole transcript with default speaker");
            addSpeakerIfMissing(speakers, DEFAULT_SPEAKER);
            sentences.put(
                    new StartAndEnd(0, recordingDuration),
                    new SentenceAndSpeaker(DEFAULT_SPEAKER, alternative.transcript));
        }
    }

    private static void addInParagraphInfo(TranscriptionResponse.Paragraph paragraph,
                                           List<TranscriptionResponse.SingleWord> allWords,
                                           List<String> speakers,
                                           Map<StartAndEnd, SentenceAndSpeaker> sentences) {
        // A non-blank speakerName wins; otherwise the numeric speaker is used, e.g. 2 becomes
        // "Speaker 2".
        String speaker = StringUtil.isNotBlank(paragraph.speakerName)
                         ? paragraph.speakerName
                         : "Speaker " + paragraph.speaker;
        addSpeakerIfMissing(speakers, speaker);
        paragraph.sentences.forEach(sentence -> {
            // Words overlapping the sentence's time span
            List<TranscriptionResponse.SingleWord> sentenceWords = CollectionUtil.isEmpty(allWords)
                    ? List.of()
                    : allWords.stream()
                    .filter(word -> word.end > sentence.start && word.start < sentence.end)
                    .toList();
            boolean sentenceIsTooLong = sentence.end - sentence.start > MAX_SENTENCE_SECONDS ||
                    sentenceWords.size() > MAX_SENTENCE_WORDS;

            // An over-long sentence with no overlapping words is kept whole; when it is split, the
            // paragraph's speaker is fixed, so speaker numbers on the words neither label nor
            // break segments.
            if(sentenceIsTooLong && !sentenceWords.isEmpty()) {
                addSentencesFromWords(sentenceWords, speaker, speakers, sentences);
                return;
            }

            sentences.put(
                    new StartAndEnd(sentence.start, sentence.end),
                    new SentenceAndSpeaker(speaker, sentence.text));
        });
    }

    /**
     * Each pass chooses an end between startIndex and hardEndIndex inclusive, so every pass
     * consumes at least one word and the loop ends.
     */
    private static void addSentencesFromWords(List<TranscriptionResponse.SingleWord> words, String fixedSpeaker,
                                              List<String> speakers, Map<StartAndEnd, SentenceAndSpeaker> sentences) {
        int startIndex = 0;
        while(startIndex < words.size()) {
            int hardEndIndex = findHardEndIndex(words, startIndex);
            int mandatoryEndIndex = findMandatoryBreak(words, startIndex, hardEndIndex, fixedSpeaker);
            int endIndex;
            // A mandatory break wins first; if all remaining words fit under the hard limit, they
            // are taken together; otherwise a scored soft break near the balanced point is used,
            // falling back to that point itself.
            if(mandatoryEndIndex >= 0) {
                endIndex = mandatoryEndIndex;
            } else if(hardEndIndex == words.size() - 1) {
                endIndex = hardEndIndex;
            } else {
                int idealEndIndex = findBalancedEndIndex(words.size(), startIndex, hardEndIndex);
                int naturalEndIndex = findPreferredBreak(words, startIndex, hardEndIndex, idealEndIndex);
                endIndex = naturalEndIndex >= 0 ? naturalEndIndex : idealEndIndex;
            }

            addWordRange(words, startIndex, endIndex, fixedSpeaker, speakers, sentences);
            startIndex = endIndex + 1;
        }
    }

    // Last index a segment starting at startIndex may reach without exceeding word, length or duration limits
    private static int findHardEndIndex(List<TranscriptionResponse.SingleWord> words, int startIndex) {
        // Starts at startIndex, so one word always forms a segment even if it alone exceeds every
        // limit.
        int endIndex = startIndex;
        while(endIndex + 1 < words.size()) {
            int proposedEndIndex = endIndex + 1;
            int proposedTokenCount = proposedEndIndex - startIndex + 1;
            int proposedCodePointCount = codePointCount(words, startIndex, proposedEndIndex);
            double proposedDuration = words.get(proposedEndIndex).end - words.get(startIndex).start;
            if(proposedTokenCount > MAX_SENTENCE_WORDS ||
                    proposedCodePointCount > MAX_SEGMENT_CODE_POINTS ||
                    proposedDuration > MAX_SENTENCE_SECONDS) {
                break;
            }
            endIndex = proposedEndIndex;
        }
        return endIndex;
    }

    /**
     * Returns the first word within the hard range that ends a sentence, is followed by a pause of
     * at least 0.75 s, or (without a fixed speaker) whose successor has a different speaker
     * number; -1 if none.
     */
    private static int findMandatoryBreak(List<TranscriptionResponse.SingleWord> words, int startIndex, int hardEndIndex,
                                          String fixedSpeaker) {
        for(int index = startIndex; index <= hardEndIndex; index++) {
            TranscriptionResponse.SingleWord current = words.get(index);
            TranscriptionResponse.SingleWord next = index + 1 < words.size() ? words.get(index + 1) : null;
            if(hasTerminalPunctuation(textFor(current)) ||
                    (next != null && next.start - current.end >= SENTENCE_GAP_SECONDS) ||
                    (fixedSpeaker == null && next != null && speakerNumber(current) != speakerNumber(next))) {
                return index;
            }
        }
        return -1;
    }

    // Spreads the remaining words evenly over the minimum number of chunks needed
    private static int findBalancedEndIndex(int totalWords, int startIndex, int hardEndIndex) {
        int remainingWords = totalWords - startIndex;
        int currentChunkCapacity = hardEndIndex - startIndex + 1;
        int requiredChunks = (remainingWords + currentChunkCapacity - 1) / currentChunkCapacity;
        int idealWordsPerChunk = (remainingWords + requiredChunks - 1) / requiredChunks;
        return Math.min(hardEndIndex, startIndex + idealWordsPerChunk - 1);
    }

    private static int findPreferredBreak(List<TranscriptionResponse.SingleWord> words, int startIndex, int hardEndIndex,
                                          int idealEndIndex) {
        int bestEndIndex = -1;
        int bestScore = Integer.MIN_VALUE;
        int firstCandidate = startIndex + MIN_WORDS_BEFORE_SOFT_BREAK - 1;

        // The list's last word is never a candidate because it has no successor; that case is
        // covered earlier in addSentencesFromWords.
        for(int index = firstCandidate; index <= hardEndIndex && index + 1 < words.size(); index++) {
            TranscriptionResponse.SingleWord current = words.get(index);
            TranscriptionResponse.SingleWord next = words.get(index + 1);
            int naturalnessScore = 0;
            if(hasClausePunctuation(textFor(current))) {
                naturalnessScore = 200;
            } else if(next.start - current.end >= SOFT_SENTENCE_GAP_SECONDS) {
                naturalnessScore = 100;
            }

            if(naturalnessScore == 0) {
                continue;
            }

            // The penalty is at most 12 × 5 = 60 within a 16-word range, so any clause-punctuation
            // break (at least 140) always beats any pause-only break (at most 100); among equal
            // scores the earliest index is kept.
            int distancePenalty = Math.abs(index - idealEndIndex) * 5;
            int score = naturalnessScore - distancePenalty;
            if(score > bestScore) {
                bestScore = score;
                bestEndIndex = index;
            }
        }

        return bestEndIndex;
    }

    /**
     * True when the word's last meaningful code point is in CLAUSE_PUNCTUATION, such as a comma or
     * semicolon.
     */
    private static boolean hasClausePunctuation(String text) {
        Integer lastCodePoint = lastMeaningfulCodePoint(text);
        return lastCodePoint != null && CLAUSE_PUNCTUATION.indexOf(lastCodePoint) >= 0;
    }

    /**
     * True when the word's last meaningful code point is in TERMINAL_PUNCTUATION, such as a full
     * stop or question mark.
     */
    private static boolean hasTerminalPunctuation(String text) {
        Integer lastCodePoint = lastMeaningfulCodePoint(text);
        return lastCodePoint != null && TERMINAL_PUNCTUATION.indexOf(lastCodePoint) >= 0;
    }

    /**
     * Walks backwards by whole code points, so supplementary characters are never split; e.g.
     * `done."` yields '.', and text made only of ignorable characters yields null.
     */
    private static Integer lastMeaningfulCodePoint(String text) {
        if(StringUtil.isEmpty(text)) {
            return null;
        }
        int offset = text.length();
        while(offset > 0) {
            int codePoint = text.codePointBefore(offset);
            offset -= Character.charCount(codePoint);
            if(!isIgnorableTrailingCodePoint(codePoint)) {
                return codePoint;
            }
        }
        return null;
    }

    // Whitespace, closing quotes and closing brackets
    private static boolean isIgnorableTrailingCodePoint(int codePoint) {
        if(Character.isWhitespace(codePoint)) {
            return true;
        }
        int type = Character.getType(codePoint);
        // Straight quotes are listed separately because they are not in the final-quote category.
        return type == Character.FINAL_QUOTE_PUNCTUATION ||
                type == Character.END_PUNCTUATION ||
                codePoint == '"' ||
                codePoint == '\'';
    }

    /**
     * Mirrors the joining in addWordRange: empty words are skipped and one space is counted
     * between the rest, e.g. "Hello" and "world." give 5 + 1 + 6 = 12.
     */
    private static int codePointCount(List<TranscriptionResponse.SingleWord> words, int startIndex, int endIndex) {
        int count = 0;
        for(int index = startIndex; index <= endIndex; index++) {
            String text = textFor(words.get(index));
            if(!StringUtil.isEmpty(text)) {
                if(count > 0) {
                    count++;
                }
                count += text.codePointCount(0, text.length());
            }
        }
        return count;
    }

    private static void addWordRange(List<TranscriptionResponse.SingleWord> words, int startIndex, int endIndex,
                                     String fixedSpeaker, List<String> speakers, Map<StartAndEnd, SentenceAndSpeaker> sentences) {
        // A segment whose words are all empty adds neither a sentence nor its speaker.
        if(startIndex > endIndex) {
            return;
        }
        TranscriptionResponse.SingleWord first = words.get(startIndex);
        TranscriptionResponse.SingleWord last = words.get(endIndex);
        // Without a fixed speaker the first word's speaker labels the whole range;
        // findMandatoryBreak has already split at speaker changes.
        String speaker = fixedSpeaker != null ? fixedSpeaker : "Speaker " + speakerNumber(first);
        StringBuilder text = new StringBuilder();
        for(int index = startIndex; index <= endIndex; index++) {
            String wordText = textFor(words.get(index));
            if(!StringUtil.isEmpty(wordText)) {
                if(!text.isEmpty()) {
                    text.append(' ');
                }
                text.append(wordText);
            }
        }
        if(text.isEmpty()) {
            return;
        }
        addSpeakerIfMissing(speakers, speaker);
        sentences.put(
                new StartAndEnd(first.start, last.end),
                new SentenceAndSpeaker(speaker, text.toString()));
    }

    /**
     * The punctuated form is preferred because punctuation drives both hard and soft breaks.
     */
    private static String textFor(TranscriptionResponse.SingleWord word) {
        return !StringUtil.isEmpty(word.punctuatedWord) ? word.punctuatedWord : word.word;
    }

    private static int speakerNumber(TranscriptionResponse.SingleWord word) {
        // A missing speaker counts as 0, which matches DEFAULT_SPEAKER's label.
        return word.speaker == null ? 0 : word.speaker;
    }

    /**
     * A linear contains check keeps the list free of duplicates in first-seen order.
     */
    private static void addSpeakerIfMissing(List<String> speakers, String speaker) {
        if(!speakers.contains(speaker)) {
            speakers.add(speaker);
        }
    }
}
