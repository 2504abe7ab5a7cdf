/*
 * Feeds lines one at a time to a WebVttLineParser, with a running character offset, and collects
 * each cue with the offset handed back for it.
 */
package com.albenex.pss.util.vtt;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The caption import reads WebVTT through this parser: cues, their times, identifiers and offsets. */
class WebVttLineParserTest {

    /**
     * Filled by the parser's callback in the order cues are handed over, one offset for each cue.
     */
    private final List<WebVttCue> cues = new ArrayList<>();
    private final List<Long> offsets = new ArrayList<>();

    private void parse(String... lines) throws WebVttParseException {
        WebVttLineParser parser = new WebVttLineParser((cue, offset) -> { cues.add(cue); offsets.add(offset); }, true);
        long offset = 0;
        for (String line : lines) {
            parser.processLine(line, offset);
            // Each line counts its characters plus one newline, so offsets are positions in the
            // lines joined by newlines.
            offset += line.length() + 1;
        }
        parser.processEof();
    }

    @Test
    void cuesAreReadWithTimesIdentifiersAndUnescapedText() throws WebVttParseException {
        parse("WEBVTT - captions", "", "NOTE a comment", "still the note", "",
                "intro", "00:01.500 --> 01:02:03.004 align:start", "Fish &amp; chips &lt;hot&gt;", "second line",
                "00:05.000 --> 00:06.000", "no blank line before this cue");
        assertEquals(2, cues.size());
        assertEquals("intro", cues.get(0).getIdentifier());
        assertEquals(1500, cues.get(0).getStartMs());
        // 01:02:03.004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        assertEquals(3723004, cues.get(0).getEndMs());
        assertEquals("Fish & chips <hot>\nsecond line", cues.get(0).getText());
        // The lines before intro have 17, 0, 14, 14 and 0 characters, each plus one newline: 18 +
        // 1 + 15 + 15 + 1 = 50, where the identifier line starts.
        assertEquals(Long.valueOf(50), offsets.get(0));
        assertNull(cues.get(1).getIdentifier());
        assertEquals("no blank line before this cue", cues.get(1).getText());
    }

    @Test
    void malformedInputIsRefused() {
        // In order: no WEBVTT header, no lines at all, a non-blank line right after the header, a
        // cue that ends before it starts, and 61 in the seconds field.
        assertThrows(WebVttParseException.class, () -> parse("SRT"));
        assertThrows(WebVttParseException.class, () -> parse());
        assertThrows(WebVttParseException.class, () -> parse("WEBVTT", "not blank"));
        assertThrows(WebVttParseException.class, () -> parse("WEBVTT", "", "00:02.000 --> 00:01.000", "ends first"));
        assertThrows(WebVttParseException.class, () -> parse("WEBVTT", "", "id", "00:61.000 --> 00:62.000"));
    }
}
