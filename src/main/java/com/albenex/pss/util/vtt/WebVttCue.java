package com.albenex.pss.util.vtt;

/**
 * A WebVTT cue: its optional identifier, start and end times in milliseconds, and text.
 */
public class WebVttCue {

    /**
     * The speaker and words of cue text written with a voice span, as in
     * "&lt;v Fred&gt;Hello&lt;/v&gt;"; text without one has no speaker.
     */
    public static class VoiceTag {
        public final String speaker;
        public final String text;

        public VoiceTag(String speaker, String text) {
            this.speaker = speaker;
            this.text = text;
        }

        /** Splits the voice span (if any) from the text. */
        public static VoiceTag from(String cueText) {
            if (cueText == null) {
                return new VoiceTag(null, null);
            }
            String t = cueText.trim();
            if (t.startsWith("<v") && t.length() > 2 && (t.charAt(2) == ' ' || t.charAt(2) == '.' || t.charAt(2) == '\t')) {
                int close = t.indexOf('>');
                if (close > 0) {
                    String annotation = t.substring(2, close);
                    // classes (<v.loud Fred>) come before the speaker's name
                    if (annotation.startsWith(".")) {
                        int space = annotation.indexOf(' ');
                        annotation = space < 0 ? "" : annotation.substring(space);
                    }
                    String speaker = annotation.trim();
                    String text = t.substring(close + 1);
                    if (text.endsWith("</v>")) {
                        text = text.substring(0, text.length() - 4);
                    }
                    return new VoiceTag(speaker.isEmpty() ? null : speaker, text.trim());
                }
            }
            return new VoiceTag(null, t);
        }

        public String getSpeaker() {
            return speaker;
        }

        public String getText() {
            return text;
        }
    }

    private final String identifier;
    private final long startMs;
    private final long endMs;
    private final String text;

    public WebVttCue(String identifier, long startMs, long endMs, String text) {
        this.identifier = identifier;
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return (identifier != null ? identifier + " " : "") + startMs + " --> " + endMs + ": " + text;
    }
}
