package com.albenex.pss.util.vtt;

import com.albenex.pss.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A line-by-line parser for WebVTT. The parser only supports
 *
 *  <ul>
 *          <li> Input split into lines without their LF or CRLF line terminators
 *          <li> Cue blocks; NOTE and STYLE blocks are skipped.
 *  </ul>

 **/
public class WebVttLineParser {

    // When set, a cue timing line directly following a cue body (without a blank line) starts a new cue
    public static boolean ALLOW_MISSING_NEWLINE_AFTER_CUE = true;

    /**
     *  Receiver of decoded WebVTT cues. See {@link #decodedCue(WebVttCue, long)}.
     */
    public interface CueReceiver
    {
            /** Handle the next decoded WebVTT cue.
             *
             *
             * @param cue cue
             * @param cueOffset the byte offset of the beginning of the cue (including its optional identifier) in
             *        the VTT file
             */
            void decodedCue(WebVttCue cue, long cueOffset);

    }

    private final Pattern cueTimingsMatcher;

    private static final String TIMESTAMP_REGEX = "((?:[0-9]{2,}:)?[0-5][0-9]:[0-5][0-9]\\.[0-9]{3})";
    private static final String TIMINGS_SEPARATOR = "-->";

    private final CueReceiver cueReceiver;

    // Current parser state
    private State state;

    // Container for cue data buffered while parsing
    private String cueIdentifier;
    private long cueStartFileOffset;
    private long cueStart;
    private long cueEnd;
    private StringBuilder cueText = new StringBuilder();

    /** Creates a parser.
     *
     * @param cueReceiver receiver of parsed cues
     * @param expectHeader whether call to {@link #processLine(String, long)} are expected to include
     *        the WebVTT header line
     */
    public WebVttLineParser(CueReceiver cueReceiver, boolean expectHeader)
    {
        this.cueTimingsMatcher = Pattern.compile(
                        TIMESTAMP_REGEX + "\\s" + TIMINGS_SEPARATOR + "\\s" +
                        TIMESTAMP_REGEX + "\\s*(.*)");

        this.cueReceiver = cueReceiver;
        state = expectHeader ? State.EXPECT_HEADER : State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
    }

    private int lineNumber = 0;

    /** Processes the next VTT line.
     *
     * @param line the line to process (without the terminating CRLF or LF)
     * @param fileOffset byte offset of the line start in the input
     *
     * @throws WebVttParseException if the line could not be processed
     */
    public void processLine(String line, long fileOffset) throws WebVttParseException
    {
        ++lineNumber;

        try {

            switch (state) {

                case EXPECT_HEADER:
                    parseHeader(line);
                    break;

                case EXPECT_POST_HEADER_BLANK_LINE:
                    parsePostHeaderLine(line);
                    break;

                case EXPECT_CUE_TIMING_OR_IDENTIFIER:
                    parseCueStartOrBlock(line, fileOffset, true);
                    break;

                case EXPECT_CUE_TIMING:
                    parseCueStartOrBlock(line, fileOffset, false);
                    break;

                case EXPECT_CUE_BODY:
                    parseCueBody(line, fileOffset);
                    break;

                case DISCARDING_BLOCK:
                    parseDiscardedBlock(line);
                    break;
            }

        } catch (Throwable t) {
            // Set ERROR state in case someone decides to continue calling processLine()
            state = State.ERROR;
            if (t instanceof WebVttParseException) {
                throw t; // pass it as-is
            } else {
                // Non-parse failures, such as runtime errors from the receiver during flushCue,
                // are wrapped so callers only see WebVttParseException.
                throw new WebVttParseException("Error parsing VTT", t, true);
            }
        }
    }

    /** Processes end of the VTT input.
     * @throws WebVttParseException if the VTT input is invalid at this point
     */
    public void processEof() throws WebVttParseException
    {
        // A cue still open at end of input is emitted without a trailing blank line; in every
        // other state, including ERROR and a pending identifier, the end is accepted silently.
        switch(state) {
            case EXPECT_HEADER:
                throw new WebVttParseException("Input is empty", false);
            case EXPECT_CUE_BODY:
                // Falls through to default on purpose; nothing more to do after flushing.
                flushCue();
            default:
                break;
        }
    }

    private void parseHeader(String fileHeader) throws WebVttParseException
    {
        String[] headerSplit = fileHeader.split(" ", 2);
        String webVttMarker = headerSplit[0];

        if (!StringUtil.areEqual("WEBVTT", webVttMarker)) {
            throw new WebVttParseException("WebVTT input does not start with string \"WEBVTT\"", false);
        }
        // Discard any other header text for now.

        state = State.EXPECT_POST_HEADER_BLANK_LINE;
    }

    private void parsePostHeaderLine(String line) throws WebVttParseException
    {
        if (!StringUtil.isEmpty(line)) {
            throw new WebVttParseException("Expected blank line after WEBVTT header at line " + lineNumber, true);
        }

        state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
    }


    private void parseCueStartOrBlock(String line, long fileOffset, boolean allowIdentifier) throws WebVttParseException
    {
        if (allowIdentifier && StringUtil.isEmpty(line)) {
            // Plenty of blank lines before a cue should be allowed.
            return;
        }

        // Checked before the timing match, so any line starting with these words, even a cue
        // identifier such as "NOTES", starts a discarded block.
        if (line.startsWith("NOTE") || line.startsWith("STYLE")) {
            // A block that we cannot (or do not want to) parse. We are only interested in cues.
            // A real parser would ignore blank lines inside NOTE block, but this one does not.
            state = State.DISCARDING_BLOCK;
            return;
        }

        parseCueStart(line, fileOffset, allowIdentifier);
    }

    private void parseDiscardedBlock(String line)
    {
        // Discard lines until we reach a blank line.
        if (StringUtil.isEmpty(line)) {
            state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
        }
    }

    private void parseCueStart(String line, long fileOffset, boolean allowIdentifier) throws WebVttParseException
    {
        // In EXPECT_CUE_TIMING the offset was already taken at the identifier line, so the cue
        // offset covers the identifier; overwriting it here would point at the timing line
        // instead.
        if (state != State.EXPECT_CUE_TIMING) {
            // Remember the start offset of the cue
            cueStartFileOffset = fileOffset;
        }

        if (allowIdentifier) {

            // A line holding "-->" can never be an identifier, so it is parsed as timings right
            // away with no identifier.
            if (line.contains(TIMINGS_SEPARATOR)) {
                // The line contains timings separator -- this cannot be a cue identifier.
                // Take a shortcut and parse it as a cue timing line directly.
                cueIdentifier = null;
                // Fall through
            } else {
                // Store the identifier for the upcoming cue
                cueIdentifier = line;
                state = State.EXPECT_CUE_TIMING;
                return;
            }
        }

        Matcher matcher = cueTimingsMatcher.matcher(line);
        if (!matcher.matches()) {
            throw new WebVttParseException("Invalid cue timings at line " + lineNumber, true);
        }

        // Groups are start time, end time and the trailing cue settings, which are matched but not
        // used.
        assert(matcher.groupCount() == 3);

        String startTime = matcher.group(1);
        String endTime = matcher.group(2);

        cueStart = convertTimeToMs(startTime);
        cueEnd = convertTimeToMs(endTime);

        // Equal start and end times are accepted; only an end strictly before the start is
        // rejected.
        if (cueStart > cueEnd) {
            throw new WebVttParseException("Invalid timings at line " + lineNumber +
                    ": end time is before the start time", true);
        }

        // We are starting to process a new cue. Clear the text buffer
        cueText.setLength(0);

        state = State.EXPECT_CUE_BODY;
    }

    private void parseCueBody(String line, long fileOffset) throws WebVttParseException
    {
        if (StringUtil.isEmpty(line)) {
            flushCue();
            return;
        }

        // With this flag off, a line containing "-->" inside a cue body is kept as cue text
        // instead of starting a new cue.
        if (ALLOW_MISSING_NEWLINE_AFTER_CUE) {
            if (line.contains(TIMINGS_SEPARATOR)) {
                // There is no newline after the last cue and there is another one following it.

                // Emit whatever we collected so far.
                flushCue();

                // Parse this line as a cue start. We cannot have identifier here (the last cue might
                // be discarded).
                cueIdentifier = null;
                parseCueStartOrBlock(line, fileOffset, false);
                return;
            }
        }

        // Escaping sequences in the cue body line are unescaped
        if (cueText.length() > 0) {
            cueText.append("\n");
        }
        cueText.append(unescapeCuePayload(line));
    }

    private void flushCue(){
        cueReceiver.decodedCue(new WebVttCue(cueIdentifier, cueStart, cueEnd, cueText.toString()), cueStartFileOffset);
        // The cue has been emitted. Now wait for another cue (identifier or timings)
        state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
    }

    /**
     * "&amp;" goes last so that "&amp;lt;" becomes the literal "&lt;" rather than "<".
     */
    private String unescapeCuePayload(String escapedText) {
        return escapedText.replace("&lt;", "<")
                          .replace("&gt;", ">")
                          .replace("&lrm;", "\u200E") // LEFT-TO-RIGHT MARK
                          .replace("&rlm;", "\u200F") // RIGHT-TO-LEFT MARK
                          .replace("&nbsp;", "\u00A0") // NO-BREAK SPACE
                          .replace("&amp;", "&"); // Must be last
    }

    /**
     * Input comes from TIMESTAMP_REGEX, so hours are optional and minutes and seconds have two
     * digits each. Example: "01:02:03.004" gives 3723004 and "02:03.004" gives 123004.
     */
    private long convertTimeToMs(String time){

        String [] split = time.split("[.:]");
        assert split.length == 3 || split.length == 4;

        int parsedTimeComponents = 0;
        long hours = 0;
        if (split.length == 4) {
            // Hours may have more than two digits; values above Integer.MAX_VALUE throw
            // NumberFormatException, which processLine wraps as a parse error.
            hours = Integer.parseInt(split[parsedTimeComponents++]);
        }

        long minutes = Integer.parseInt(split[parsedTimeComponents++]);
        long seconds = Integer.parseInt(split[parsedTimeComponents++]);
        long millis = Integer.parseInt(split[parsedTimeComponents]);

        assert minutes < 60;
        assert seconds < 60;

        // Sums are done in long, so large hour values do not overflow once parsed.
        minutes += hours * 60;
        seconds += minutes * 60;
        millis += seconds * 1000;

        return millis;
    }

    /**
     * Flow is EXPECT_HEADER, then EXPECT_POST_HEADER_BLANK_LINE, then
     * EXPECT_CUE_TIMING_OR_IDENTIFIER, with EXPECT_CUE_TIMING after an identifier, EXPECT_CUE_BODY
     * after timings, and DISCARDING_BLOCK until a blank line.
     */
    private enum State {
        EXPECT_HEADER,
        EXPECT_POST_HEADER_BLANK_LINE,
        EXPECT_CUE_TIMING_OR_IDENTIFIER,
        EXPECT_CUE_TIMING,
        EXPECT_CUE_BODY,
        DISCARDING_BLOCK,

        ERROR; // Final state, entered when a parse error occurs
    }

}
