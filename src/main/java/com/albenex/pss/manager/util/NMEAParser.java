/*
 * Parses NMEA 0183 RMC and GGA sentences from GPS, GLONASS and combined talkers into
 * NMEAParsedLine records, and writes a GeoFixEntry back out as an RMC sentence. parse checks the
 * leading '$', the '*' and the XOR checksum, then dispatches on the first comma-separated token to
 * a SentenceParser held in a static registry. Each parser reads its fields by position, building a
 * GeoFix through parseFix and fromDegreeMinutes and decoding times with the shared formatters.
 * Output runs the other way through toDegreeMinutes and generateChecksum, and parse uses that same
 * checksum routine to validate input.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NMEAParser
{
    private static final Log LOG = Log.makeLog();

    /**
     * Day, month and two-digit year with no separators, as in the RMC date field. It is used both
     * to read that field and to write it.
     */
    public final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("ddMMyy", Locale.ROOT);

    // cater for weird and not very-well formed time of day strings just in case :-/
    public final static DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("HHmmss")
            .parseLenient()
            .appendFraction(ChronoField.MILLI_OF_SECOND, 3, 3, true)
            .toFormatter();

    /**
     * Per-axis settings that let one pair of conversion routines handle both latitude and
     * longitude.
     */
    public enum LatLng
    {
        LAT(
                "Latitude",
                2,
                90,
                "N",
                "S"),

        LNG(
                "Longitude",
                3,
                180,
                "E",
                "W");

        public final String fullName;

        /**
         * Number of whole-degree digits ahead of the minutes (ddmm.mmmm or dddmm.mmmm).
         * fromDegreeMinutes splits the text here, and toDegreeMinutes zero-pads the degrees to
         * this width.
         */
        public final int size;

        /**
         * Largest absolute degree value that fromDegreeMinutes accepts before throwing.
         */
        public final int max;

        public final String posDirection;

        /**
         * Only a direction that starts with this letter makes the value negative; any other text
         * leaves it positive.
         */
        public final String negDirection;

        LatLng(final String fullName, final int size, final int max, final String posDirection, final String negDirection)
        {
            this.fullName = fullName;
            this.size = size;
            this.max = max;
            this.posDirection = posDirection;
            this.negDirection = negDirection;
        }
    }

    /**
     * tokens[0] is the sentence type without the '$', and the last token still carries the '*' and
     * the checksum text. toSentence may return null when a type cannot be written.
     */
    private interface SentenceParser
    {
        NMEAParsedLine parse(final String[] tokens);

        String toSentence(final GeoFixEntry loc);
    }

    /**
     * Keyed by talker plus sentence type. One instance per sentence type serves all talkers, which
     * works because the parsers keep no mutable state.
     */
    private static final Map<String, SentenceParser> SENTENCE_PARSERS = new HashMap<>();

    /**
     * These characters are skipped when summing: the leading "$" and the trailing "*".
     */
    private static final String CHECKSUM_IGNORES = "$*";

    private NMEAParser()
    {
    }

    static
    {
        // Positioning heading sentence for speed over ground
        final GPRMC rmcParser = new GPRMC();
        SENTENCE_PARSERS.put("GPRMC", rmcParser);
        SENTENCE_PARSERS.put("GNRMC", rmcParser);
        SENTENCE_PARSERS.put("GLRMC", rmcParser);

        // Time, Position and Fix Type
        final GXGGAParser ggaParser = new GXGGAParser();
        SENTENCE_PARSERS.put("GPGGA", ggaParser);
        SENTENCE_PARSERS.put("GNGGA", ggaParser);
        SENTENCE_PARSERS.put("GLGGA", ggaParser);
    }

    /**
     * Returns null when the line lacks a leading '$' or any '*', has fewer than two
     * comma-separated tokens, names an unregistered type, or fails the checksum; only the checksum
     * case is logged. Exceptions thrown by a sentence parser are not caught and reach the caller.
     */
    public static NMEAParsedLine parse(final String line)
    {
        NMEAParsedLine parsedLine = null;

        if ((line.startsWith("$")) && (line.contains("*")))
        {
            final String nmea = line.substring(1);
            final String[] tokens = nmea.split(",");
            if (tokens.length > 1)
            {
                final String type = tokens[0];
                final SentenceParser parser = SENTENCE_PARSERS.get(type);
                if (parser != null)
                {
                    // The given checksum is everything after the first '*', and the checksummed
                    // text runs from '$' through that '*'. The comparison is case-sensitive
                    // against uppercase hex, so "*4a" fails where "*4A" passes.
                    final int endIndex = line.indexOf('*');
                    final String givenChecksum = line.substring(endIndex + 1);
                    final String calculatedChecksum = generateChecksum(line.substring(0, endIndex + 1));
                    if (givenChecksum.equals(calculatedChecksum))
                    {
                        parsedLine = parser.parse(tokens);
                        if (parsedLine != null)
                        {
                            // The type is set here rather than by the parsers, so a shared parser
                            // records whichever talker actually sent the line.
                            parsedLine.type = type;
                        }
                    }
                    else
                    {
                        LOG.warn("Invalid checksum for line (expected '%s'): %s", calculatedChecksum, line);
                    }
                }
            }
        }

        return parsedLine;
    }

    /**
     * Always writes with the GPRMC talker, whichever talker the fix was read from. Returns null
     * for a null entry.
     */
    public static String toRMCSentence(final GeoFixEntry entry)
    {
        final SentenceParser parser = SENTENCE_PARSERS.get("GPRMC");
        return (parser == null) ? null : parser.toSentence(entry);
    }

    private static class GPRMC implements SentenceParser
    {
        @Override
        public NMEAParsedLine parse(final String[] tokens)
        {
            // RMC fields are read as: 1 time, 2 status, 3-4 latitude and hemisphere, 5-6 longitude
            // and hemisphere, 7 speed in knots, 8 course, 9 date.
            final String rawTime = tokens[1];
            final String rawDate = tokens[9];

            final GeoFix fix = parseFix(tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8]);

            Date gpsDateTime = null;
            LocalTime time = null;
            // The time is parsed only when a date is present. A sentence with a time but no date
            // therefore yields null for both time and timeOfDay.
            if (!StringUtil.isEmpty(rawDate))
            {
                final LocalDate date = LocalDate.parse(rawDate, DATE_FORMATTER);

                if (!StringUtil.isEmpty(rawTime))
                {
                    time = LocalTime.parse(rawTime, TIME_FORMATTER);
                    final LocalDateTime dateTime = date.atTime(time);
                    // Date and time are combined as UTC. The date's two-digit year falls in
                    // 2000-2099 under the ddMMyy pattern.
                    final Instant instant = dateTime.toInstant(ZoneOffset.UTC);
                    gpsDateTime = Date.from(instant);
                }
            }

            final NMEAParsedLine entry = new NMEAParsedLine();
            entry.time = gpsDateTime;
            entry.fix = fix;
            entry.rmcStatus = tokens[2];
            entry.timeOfDay = time;
            return entry;
        }

        @Override
        public String toSentence(final GeoFixEntry entry)
        {
            if (entry == null)
            {
                return null;
            }
            // Both strings come from the same timestamp in UTC. TIME_FORMATTER writes HHmmss, then
            // a '.' and exactly three millisecond digits, for example 123519.000.
            final String timeStr = TIME_FORMATTER.format(LocalDateTime.ofInstant(entry.getTimeStamp().toInstant(), ZoneOffset.UTC));
            final String dateStr = DATE_FORMATTER.format(LocalDateTime.ofInstant(entry.getTimeStamp().toInstant(), ZoneOffset.UTC));

            final GeoFix fix = entry.getFix();
            assert fix != null;

            final String[] latStr = toDegreeMinutes(fix, LatLng.LAT);
            final String[] lngStr = toDegreeMinutes(fix, LatLng.LNG);

            // Two decimals in the root locale keep '.' as the separator, which the comma-separated
            // format needs. A missing value gives an empty field.
            final String speedKnotsStr = fix.hasSpeed() ? String.format(Locale.ROOT, "%.2f", fix.getSpeedKnots()) : "";
            final String bearingStr = fix.hasBearing() ? String.format(Locale.ROOT, "%.2f", fix.getBearingOrNull()) : "";
            // Status and mode are fixed at "A", and the two fields after the date are left empty.
            final String status = "A";
            final String variation = "";
            final String mode = "A";
            final String navStatus = "";

            // The field order matches the indices that parse reads (time 1, status 2, coordinates
            // 3-6, speed 7, course 8, date 9), so a written sentence parses back with the same
            // layout.
            final String[] tokens = new String[] {
                    "$GPRMC",
                    timeStr,
                    status,
                    latStr[0],
                    latStr[1],
                    lngStr[0],
                    lngStr[1],
                    speedKnotsStr,
                    bearingStr,
                    dateStr,
                    variation,
                    navStatus,
                    mode
            };

            // The '*' is appended before checksumming because generateChecksum requires it; the
            // XOR skips both it and the '$'.
            String str = StringUtil.join(tokens, ",") + "*";
            str += generateChecksum(str);
            return str;
        }
    }

    // [1] $GLGGA,235516.00,,,,,0,00,25.5,,,,,,*50

    private static class GXGGAParser implements SentenceParser
    {
        /**
         * Accepts zero to three fraction digits after an optional point, so both "235516" and
         * "235516.00" parse.
         */
        private static final DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
                .appendPattern("HHmmss")
                .appendFraction(ChronoField.MILLI_OF_SECOND, 0, 3, true)
                .toFormatter();

        @Override
        public NMEAParsedLine parse(final String[] tokens)
        {
            final String rawTime = tokens[1];
            LocalTime time = null;
            if (!StringUtil.isEmpty(rawTime))
            {
                time = LocalTime.parse(rawTime, TIME_FORMATTER);
            }

            // GGA carries no speed or course, so both are null. For the sample line above, every
            // coordinate field is empty, so the fix is null. Quality parses to 0, satellites "00"
            // to 0 and hdop to 25.5.
            final GeoFix fix = parseFix(tokens[2], tokens[3], tokens[4], tokens[5], null, null);

            final Integer qualityIndicator = parseInt(tokens[6]);
            final Integer satelites = parseInt(tokens[7]);
            final Double hdop = parseHdop(tokens[8]);

            // <0> GGA Sentence ID
            // <1> UTC time (UTC of position fix)
            // <2> lat
            // <3> N/S
            // <4> lng
            // <5> E/W
            // <6> quality
            // <7> satellites
            // <8> hdop
            // <9> altitude
            // <10> altitude units
            // <11> geoid height
            // <12> units (geoid level)
            // <13> Differential GPS data (time in seconds since last SC104 type 1 or 9 Update, null field when DGPS is not used)
            // <14> Differential reference station ID (0000-1023, null field when DGPS is not used)

            final NMEAParsedLine entry = new NMEAParsedLine();
            entry.fix = fix;
            entry.timeOfDay = time;
            entry.satelliteCount = satelites;
            entry.hdop = hdop;
            entry.gpsQualityIndicator = qualityIndicator;
            return entry;
        }

        /**
         * An empty field gives null, while non-numeric text throws NumberFormatException out
         * through parse.
         */
        private static Double parseHdop(final String rawHdop)
        {
            return rawHdop.isEmpty() ? null : Double.parseDouble(rawHdop);
        }

        private static Integer parseInt(final String raw)
        {
            return raw.isEmpty() ? null : Integer.parseInt(raw);
        }

        @Override
        public String toSentence(final GeoFixEntry entry)
        {
            // GGA output is not produced, so callers always receive null.
            return null;
        }
    }

    /**
     * Worked example for LAT: "5105.1234" splits after two digits into 51 and 05.1234 minutes.
     * 5.1234 / 60 = 0.08539, giving 51.08539, negated for "S". Text shorter than the degree width,
     * including an empty field, gives null.
     */
    protected static Double fromDegreeMinutes(final String latLngStr, final String direction, final LatLng latLng)
    {
        if ((latLngStr == null) || (latLngStr.length() < latLng.size))
        {
            return null;
        }

        double degrees = Double.parseDouble(latLngStr.substring(latLng.size)) / 60;
        degrees += Double.parseDouble(latLngStr.substring(0, latLng.size));
        // The range check applies to the unsigned value, before the hemisphere is applied.
        if (degrees > latLng.max)
        {
            throw new IllegalArgumentException(latLng.fullName + " too large");
        }

        if (direction.startsWith(latLng.negDirection))
        {
            degrees = -degrees;
        }

        return degrees;
    }

    /**
     * Worked example: -51.08539 for LAT has 51 whole degrees. 0.08539 * 600000 rounds to 51234,
     * which is 5.1234 minutes. The result is {"5105.1234", "S"}.
     */
    public static String[] toDegreeMinutes(final double degrees, final LatLng latLng)
    {
        final double absDegrees = Math.abs(degrees);
        final int wholeDegrees = (int) absDegrees;
        // minutes rounded to four decimal places
        final double minutes = Math.round((absDegrees - wholeDegrees) * 600000d) / 10000d;

        // Minutes are zero-padded to two integer digits, so 5.1234 minutes print as
        // "5105.1234" for 51 degrees and read back correctly.
        final String format = "%0" + latLng.size + "d%07.4f";
        // The root locale guarantees a '.' decimal separator, whatever the default locale is.
        final String degreeStr = String.format(Locale.ROOT, format, wholeDegrees, minutes);
        // Zero counts as positive, so 0.0 gets "N" or "E".
        final String directionMarker = degrees < 0 ? latLng.negDirection : latLng.posDirection;
        return new String[] { degreeStr, directionMarker };
    }

    /**
     * A null fix yields two empty strings, so both coordinate fields are written empty.
     */
    protected static String[] toDegreeMinutes(final GeoFix loc, final LatLng latLng)
    {
        if (loc == null)
        {
            return new String[] { "", "" };
        }

        return toDegreeMinutes(latLng == LatLng.LAT ? loc.getLat() : loc.getLng(), latLng);
    }

    /**
     * Returns null unless both latitude and longitude are present. Speed and bearing are optional,
     * and an empty field makes them null.
     */
    private static GeoFix parseFix(final String rawLat, final String latDirection, final String rawLon, final String lngDirection, final String rawSpeedKnots, final String rawBearing)
    {
        final Double lat = fromDegreeMinutes(rawLat, latDirection, LatLng.LAT);
        final Double lon = fromDegreeMinutes(rawLon, lngDirection, LatLng.LNG);

        Double speed;
        Double bearing;
        try
        {
            // knots to metres per second
            speed = StringUtil.isEmpty(rawSpeedKnots) ? null : (NumberFormat.getInstance(Locale.ROOT).parse(rawSpeedKnots).doubleValue() * 0.514444444444);
            // NumberFormat parses a leading number and ignores trailing text, so "12.5x" reads as
            // 12.5. Text with no leading number raises ParseException, which is rethrown as
            // NumberFormatException to match the other numeric parsing.
            bearing = StringUtil.isEmpty(rawBearing) ? null : NumberFormat.getInstance(Locale.ROOT).parse(rawBearing).doubleValue();
        }
        catch (ParseException e)
        {
            throw new NumberFormatException(e.getMessage());
        }

        return ((lat == null) || (lon == null)) ? null : new GeoFix(lat, lon, speed, bearing);
    }

    /**
     * XORs the bytes of every character except '$' and '*' and returns two uppercase hex digits.
     * For example, "$A*" leaves only 'A' (0x41), giving "41". Null or empty input returns null,
     * and a sentence not ending in '*' throws.
     */
    public static String generateChecksum(final String sentence)
    {
        if (StringUtil.isEmpty(sentence))
        {
            return null;
        }

        if (!sentence.endsWith("*"))
        {
            throw new IllegalArgumentException("Invalid sentence - must end in *");
        }

        // The loop indexes these bytes by character position, so the result depends on each
        // character encoding to exactly one ASCII byte.
        final byte[] bytes = sentence.getBytes(StringUtil.ASCII);
        byte sum = 0;
        final int len = sentence.length();
        for (int c = 0; c < len; c++)
        {
            if (CHECKSUM_IGNORES.indexOf(sentence.charAt(c)) == -1)
            {
                sum ^= bytes[c];
            }
        }
        return String.format("%02x", sum).toUpperCase();
    }
}
