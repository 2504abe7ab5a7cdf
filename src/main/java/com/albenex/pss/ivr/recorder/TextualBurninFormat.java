/*
 * Builds a burn-in text layout from a configured list of elements and renders it into one string
 * per call. The constructor turns each configured entry into a small renderer. For each
 * sensor-backed entry it finds the sensor, appends it to a GPIO or gauge list, and stores that
 * sensor's position inside the element. The two lists become the collection returned by
 * getSensors, so the state arrays a generator later supplies must follow the same order.
 * generateBurninText appends every element in configuration order, and some elements read or
 * advance fields on the generator.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.IvrBurninConfig;
import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.util.CCPatrolUtil;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class TextualBurninFormat implements BurninFormat {

    private static final Log LOG = Log.makeLog();

    /**
     * Elements in configuration order; rendering follows this order exactly.
     */
    private Element[] elements;
    /**
     * Holds the GPIO and gauge sensors in the index order stored in the GPIO, WMIC and gauge
     * elements.
     */
    private BurninFormatSensorCollection sensors;

    /**
     * With a null config or element list the format is empty and has no sensors. Entries with an
     * unknown type or an unresolvable sensor are logged and skipped.
     */
    public TextualBurninFormat(IvrBurninConfig conf, GpioExpressionManager gpioManager) {
        final ArrayList<Element> elements = new ArrayList<>();
        final Collection<LocalSensor> sensors = new ArrayList<>();
        final Collection<LocalSensor> gauges = new ArrayList<>();
        if (conf != null && conf.elements != null) {
            for (IvrBurninConfig.IvrBurninElement element : conf.elements) {
                // A missing type is mapped to "null" because switching on a null String throws
                // NullPointerException; it then reaches the default branch and is logged.
                switch (element.type != null ? element.type : "null") {
                case "text":
                    // Empty or null text adds nothing, since it would render no characters.
                    if (element.text != null && element.text.length() > 0)
                        elements.add(new ConstantElement(element.text));
                    break;

                case "device":
                    elements.add(new DeviceSerialElement());
                    break;

                case "datetime":
                    // The element text is a DateTimeFormatter pattern; ofPattern throws for a null
                    // or malformed pattern, which aborts construction.
                    elements.add(new DateTimeBurnin(element.text));
                    break;

                case "frame":
                    elements.add(new FrameCounterBurnin());
                    break;

                case "timing":
                    elements.add(new TimingAnalysisBurnin());
                    break;

                case "gpio":
                    // Without a GPIO manager, gpio, gauge and wmic entries are dropped without any
                    // log message.
                    if (gpioManager != null) {
                        final LocalSensor sensor = gpioManager.findSensor(element.input);
                        if (sensor != null && sensor.getType() == IvrPlatformConfigDto.SensorType.GPIO) {
                            // The index is taken before the add, so it equals the sensor's slot.
                            // For example, with two sensors already collected the element gets
                            // index 2 and the sensor lands at position 2. GPIO and WMIC entries
                            // share this list.
                            elements.add(new GpioElement(sensors.size(), element.text, element.offText));
                            sensors.add(sensor);
                        }
                        else {
                            LOG.error("Invalid sensor name: %s", element.input);
                        }
                    }
                    break;

                case "gauge":
                    if (gpioManager != null) {
                        final LocalSensor sensor = gpioManager.findSensor(element.input);
                        if (sensor != null && sensor.getType() == IvrPlatformConfigDto.SensorType.GAUGE) {
                            // Gauges use their own list and index. The element text becomes the
                            // String.format pattern and offText becomes the placeholder shown for
                            // a missing value.
                            elements.add(new GaugeElement(gauges.size(), element.text, element.offText));
                            gauges.add(sensor);
                        }
                        else {
                            LOG.error("Invalid gauge name: %s", element.input);
                        }
                    }
                    break;

                case "wmic":
                    /* WMIC elements represent a combination of 3 GPIO signals that are needed to monitor the state of a WMIC:
                     *   - carrier detect
                     *   - record button detect (record or mute)
                     *   - mute button detect (record or mute)
                     * Those signals have specific input name patterns. */
                    if (gpioManager != null) {
                        // All three sensors are found through names derived from the single
                        // configured input; unlike gpio, their types are not checked.
                        final LocalSensor cd = gpioManager.findSensor(CCPatrolUtil.getWmicCarrierDetectSensorName(element.input));
                        final LocalSensor recordButton = gpioManager.findSensor(CCPatrolUtil.getWmicRecordButtonSensorName(
                                element.input));
                        final LocalSensor muteButton = gpioManager.findSensor(CCPatrolUtil.getWmicMuteButtonSensorName(element.input));

                        if (cd != null && recordButton != null && muteButton != null) {
                            sensors.addAll(Arrays.asList(cd, recordButton, muteButton));
                            // The base is the carrier-detect slot, because addFrame added the
                            // sensors in the order carrier, record, mute. For example, with one
                            // GPIO before, they occupy slots 1, 2 and 3, and the base is 4 - 3 =
                            // 1.
                            elements.add(new WmicElement(element.text, sensors.size() - 3));
                        }
                        else {
                            LOG.error("Missing input for WMIC: %s", element.input);
                        }
                    }
                    break;

                default:
                    LOG.error("Unrecognized burnin-element %s", element.type);
                }
            }
        }

        // Elements and sensor arrays are fixed from here on.
        this.elements = elements.toArray(new Element[elements.size()]);
        this.sensors = new BurninFormatSensorCollection(sensors.toArray(new LocalSensor[sensors.size()]),
                gauges.toArray(new LocalSensor[gauges.size()]));
    }

    @Override
    public BurninFormatSensorCollection getSensors() {
        return sensors;
    }

    public String toString() {
        // Renders a preview with the placeholder serial "device" and the current time, wrapped in
        // quotes.
        final BurninGenerator gen = new BurninGenerator(this, "device");
        gen.dateTime = ZonedDateTime.now();
        return '"' + generateBurninText(gen) + '"';
    }

    public SubtitleStreamMetadata getMetadata() {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12);
    }

    @Override
    public String generateBurninText(BurninGenerator generator) {
        // Starts with a capacity of 64 characters; the builder grows if the text is longer.
        final StringBuilder builder = new StringBuilder(64);
        for (Element el : elements)
            el.render(builder, generator);
        return builder.toString();
    }

    /**
     * True when any configured element is a timing element, which renders generator.timing.
     */
    public boolean requiresTimingAnalysis() {
        for (Element el : elements)
            if (el instanceof TimingAnalysisBurnin)
                return true;
        return false;
    }

    /**
     * render appends to the shared builder and may update fields of the generator, as the frame
     * counter does.
     */
    private static interface Element {
        public void render(StringBuilder builder, BurninGenerator generator);
    }

    private class ConstantElement implements Element {
        private String text;

        public ConstantElement(String text) {
            this.text = text;
        }

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            builder.append(text);
        }
    }

    private class DeviceSerialElement implements Element {
        public void render(StringBuilder builder, BurninGenerator generator) {
            builder.append(generator.deviceSerial);
        }
    }

    private class DateTimeBurnin implements Element {
        private DateTimeFormatter dtFormatter;
        private boolean containsSeconds;

        DateTimeBurnin(String format) {
            this.dtFormatter = DateTimeFormatter.ofPattern(format);
            // Any letter 's' in the pattern counts as showing seconds. For example, "HH:mm:ss"
            // yields SECONDS and "HH:mm" yields MINUTES.
            this.containsSeconds = format.contains("s");
        }

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            // generator.dateTime must be set before rendering, or this dereference throws.
            builder.append(generator.dateTime.format(dtFormatter));
        }

        public TimeUnit getMostGranularUnit() {
            return (containsSeconds ? TimeUnit.SECONDS : TimeUnit.MINUTES);
        }
    }

    private class FrameCounterBurnin implements Element {
        private static final int WRAPAT = 10000000;
        private static final String FORMAT = "%07d";

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            // Always seven digits, zero-padded. For example, 42 renders as "0000042".
            builder.append(String.format(FORMAT, generator.frameNumber));
            // Each render advances the shared counter and wraps at 10,000,000, so 9999999 is
            // followed by 0. Two frame elements in one format would show consecutive numbers.
            generator.frameNumber = (generator.frameNumber + 1) % WRAPAT;
        }
    }

    private class TimingAnalysisBurnin implements Element {
        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            // "!nt!" marks that no timing data was supplied for this render.
            if (generator.timing == null)
                builder.append("!nt!");
            else
                builder.append(generator.timing.getBurnin());
        }
    }

    private class GpioElement implements Element {
        private int sensorIndex;
        private String on;
        private String off;
        private String unknown;

        public GpioElement(int sensorIndex, String on, String off) {
            this.sensorIndex = sensorIndex;
            // The on text defaults to "!", and the off text defaults to dashes of the same length.
            if (on == null)
                on = "!";
            if (off == null)
                off = StringUtil.repeat("-", on.length());
            // On, off and unknown texts share one width, so the burn-in does not shift when the
            // state changes. For example, "ON" and "OFF" are both padded to 3, and unknown becomes
            // three spaces.
            final int len = Math.max(on.length(), off.length());
            this.on = StringUtil.pad(on, len);
            this.off = StringUtil.pad(off, len);
            this.unknown = StringUtil.repeat(" ", len);
        }

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            // If the state or array is missing, or the index is out of range, nothing is appended
            // at all, so the fixed width is not kept.
            if (generator.sensorState != null && generator.sensorState.sensorValues != null
                    && sensorIndex < generator.sensorState.sensorValues.length) {
                switch (generator.sensorState.sensorValues[sensorIndex]) {
                case ACTIVE:
                    builder.append(on);
                    break;
                case INACTIVE:
                    builder.append(off);
                    break;
                // Any value other than ACTIVE or INACTIVE renders as blanks of the same width.
                default:
                    builder.append(unknown);
                }
            }
        }
    }

    private class GaugeElement implements Element {
        private int gaugeIndex;
        private String format, nullString;

        public GaugeElement(int gaugeIndex, String format, String nullString) {
            this.gaugeIndex = gaugeIndex;
            this.format = format;
            // A null placeholder falls back to "-".
            if (nullString != null)
                this.nullString = nullString;
            else
                this.nullString = "-";
        }

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            // A missing state array or an out-of-range index appends nothing; only a null entry
            // uses the placeholder.
            if (generator.sensorState != null && generator.sensorState.gaugeValues != null
                    && gaugeIndex < generator.sensorState.gaugeValues.length) {
                final Double value = generator.sensorState.gaugeValues[gaugeIndex];
                if (value == null)
                    builder.append(nullString);
                else
                    builder.append(String.format(format, value));
            }
        }
    }

    private class WmicElement implements Element {
        private String prefix;
        private int baseWmicIndex;

        public WmicElement(String prefix, int baseWmicIndex) {
            this.prefix = prefix;
            this.baseWmicIndex = baseWmicIndex;
        }

        @Override
        public void render(StringBuilder builder, BurninGenerator generator) {
            if (generator.sensorState != null && generator.sensorState.sensorValues != null
                    && baseWmicIndex <= generator.sensorState.sensorValues.length - 3) {
                // Output is the prefix, a dash and a state: "clo" when carrier detect is inactive,
                // "ok" when it is active but record is not, "rec" when record is active and mute
                // is not, and "mut" when all three are active.
                builder.append(prefix).append("-");
                final GpioValue[] states = generator.sensorState.sensorValues;
                if (states[baseWmicIndex].isActive()) { // CD active
                    // Mute is only consulted when record is active, so mute alone still renders
                    // "ok".
                    if (states[1 + baseWmicIndex].isActive()) { // Record active
                        if (states[2 + baseWmicIndex].isActive()) // Mute active
                            builder.append("mut");
                        else
                            builder.append("rec");
                    }
                    else
                        builder.append("ok");
                }
                else {
                    builder.append("clo");
                }
            }
        }
    }

    @Override
    public TimeUnit getTimeDisplayChangeInterval() {
        // Returns SECONDS as soon as any date/time element shows seconds, MINUTES if date/time
        // elements exist but none do, and null if there are none.
        TimeUnit unit = null;
        for (Element e : elements) {
            if (e instanceof DateTimeBurnin) {
                unit = ((DateTimeBurnin) e).getMostGranularUnit();
                if (unit == TimeUnit.SECONDS)
                    return unit;
            }
        }
        return unit;
    }
}
