/*
 * Renders burn-in text as a JSON array with one entry per configured gpio, gauge or wmic element.
 * The constructor resolves each configured input through the GpioExpressionManager. GPIO and WMIC
 * inputs take consecutive slots in one sensor list, gauges take slots in a separate list, and
 * those lists become the BurninFormatSensorCollection that fixes the array layout of
 * BurninSensorState. generateBurninText then asks each element to append its entry, reading values
 * by those slots from the generator's current sensor state, and serialises the list with Gson.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.IvrBurninConfig;
import com.albenex.pss.ivr.IvrJsonBurninConfig;
import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.ivr.util.CCPatrolUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

// A burnin format whose text is a JSON representation of the sensor states.
public class JsonBurninFormat implements BurninFormat {
    private static final Log LOG = Log.makeLog();
    private Element[] elements;
    private BurninFormatSensorCollection sensors;

    public JsonBurninFormat(IvrJsonBurninConfig config, GpioExpressionManager gpioManager) {
        ArrayList<Element> elements = new ArrayList<>();
        Collection<LocalSensor> sensors = new ArrayList<>();
        Collection<LocalSensor> gauges = new ArrayList<>();
        if (config != null && config.elements != null) {
            for (IvrBurninConfig.IvrBurninElement element : config.elements) {
                // A switch on a null String throws, so a missing type is mapped to "null", which
                // lands in the default branch and is logged.
                switch (element.type != null ? element.type : "null") {
                    case "gpio":
                        // Without a GpioExpressionManager, gpio, gauge and wmic elements are
                        // skipped without logging.
                        if (gpioManager != null) {
                            LocalSensor sensor = gpioManager.findSensor(element.input);
                            if (sensor != null && sensor.getType() == IvrPlatformConfigDto.SensorType.GPIO) {
                                // The index is taken before the add, so it equals the sensor's
                                // position in the list, e.g. the first GPIO gets 0.
                                elements.add(new GpioElement(sensor.getDisplayName(), sensors.size(), element.text, element.offText));
                                sensors.add(sensor);
                            } else {
                                LOG.error("Invalid sensor name: %s", element.input);
                            }
                        }
                        break;

                    case "gauge":
                        if (gpioManager != null) {
                            LocalSensor sensor = gpioManager.findSensor(element.input);
                            if (sensor != null && sensor.getType() == IvrPlatformConfigDto.SensorType.GAUGE) {
                                // Gauge indices count separately from GPIO ones: config gpio,
                                // gauge, gpio gives GPIO indices 0 and 1 and gauge index 0.
                                elements.add(new GaugeElement(sensor.getDisplayName(), gauges.size(), element.text, element.offText));
                                gauges.add(sensor);
                            } else {
                                LOG.error("Invalid gauge name: %s", element.input);
                            }
                        }
                        break;

                    case "wmic":
                        if (gpioManager != null) {
                            LocalSensor carrierDetectSensor = gpioManager.findSensor(CCPatrolUtil.getWmicCarrierDetectSensorName(element.input));
                            LocalSensor recordButtonSensor = gpioManager.findSensor(CCPatrolUtil.getWmicRecordButtonSensorName(element.input));
                            LocalSensor muteButtonSensor = gpioManager.findSensor(CCPatrolUtil.getWmicMuteButtonSensorName(element.input));
                            if (carrierDetectSensor != null && recordButtonSensor != null && muteButtonSensor != null) {
                                // The order carrier-detect, record-button, mute-button is what
                                // WmicElement.render expects at base, base+1 and base+2.
                                sensors.addAll(Arrays.asList(new LocalSensor[]{carrierDetectSensor, recordButtonSensor, muteButtonSensor}));
                                // Base is the first of the three new slots: with two sensors
                                // already listed, the WMIC occupies 2, 3 and 4, and base is 2.
                                elements.add(new WmicElement(element.text, sensors.size() - 3));
                            } else {
                                LOG.error("Missing input for WMIC: %s", element.input);
                            }
                        }
                        break;

                    default:
                        LOG.error("Unrecognized burnin-element %s", element.type);
                        break;
                }
            }
        }
        // Elements keep configuration order, which becomes the order of entries in the JSON.
        this.elements = elements.toArray(new Element[elements.size()]);
        this.sensors = new BurninFormatSensorCollection(sensors.toArray(new LocalSensor[sensors.size()]),
                gauges.toArray(new LocalSensor[gauges.size()]));
    }

    @Override
    public BurninFormatSensorCollection getSensors() {
        return sensors;
    }

    @Override
    public String toString() {
        // The throwaway generator has no sensor state, so every element skips itself and the
        // result is a quoted empty JSON array.
        BurninGenerator gen = new BurninGenerator(this, "device");
        gen.dateTime = ZonedDateTime.now();
        return "\"" + generateBurninText(gen) + "\"";
    }

    public SubtitleStreamMetadata getMetadata() {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.JSON_BURN_IN, 12);
    }
    @Override
    public String generateBurninText(BurninGenerator generator) {
        List<JsonBurnin> objs = new ArrayList<>();
        for (Element el : elements) {
            // Each element class built by the constructor extends NamedElement, so this check
            // passes for all of them.
            if (el instanceof NamedElement) {
                el.render(objs, generator);
            }
        }

        // The gson field is declared further down, but as an instance initializer it is set before
        // any constructor body runs.
        return gson.toJson(objs);
    }

    // A single entry in the burn-in JSON
    public static class JsonBurnin {
        /**
         * Values written to the state field by WmicElement, one for each status it reports.
         */
        public static final int WMIC_MUTE = 1;
        public static final int WMIC_RECORDING = 2;
        public static final int WMIC_OK = 3;
        public static final int WMIC_CARRIER_LOST = 4;

        /**
         * Boxed types let each element leave the fields that do not apply to it as null; gauges,
         * for example, never set statusText or active.
         */
        @SerializedName("i")
        public Integer index;

        @SerializedName("n")
        public String name;

        @SerializedName("st")
        public String statusText;

        public Boolean active;

        @SerializedName("v")
        public Double value;

        // Raw integer state, one of the WMIC_* values
        @SerializedName("s")
        public Integer state;
    }

    /**
     * Renders one configured item by appending at most one entry to the list.
     */
    private interface Element {
        void render(List<JsonBurnin> objs, BurninGenerator generator);
    }

    private abstract class NamedElement implements Element {
        public String name;
    }

    private class GpioElement extends NamedElement implements Element {
        private int sensorIndex;
        private String on;
        private String off;
        private String unknown;

        public GpioElement(String name, int sensorIndex, String on, String off) {
            this.name = name;
            this.sensorIndex = sensorIndex;

            // Defaults are on text "!" and off text of dashes of the same length, e.g. on "OPEN"
            // gives off "----".
            if (on == null) {
                on = "!";
            }
            if (off == null) {
                off = StringUtil.repeat("-", on.length());
            }

            // Both texts are padded to the longer length, and unknown is that many spaces, so all
            // three states render at one width, e.g. "ON"/"OFF" gives width 3.
            int len = Math.max(on.length(), off.length());
            this.on = StringUtil.pad(on, len);
            this.off = StringUtil.pad(off, len);

            unknown = StringUtil.repeat(" ", len);
        }

        @Override
        public void render(List<JsonBurnin> objs, BurninGenerator generator) {
            // Skips the entry when there is no state yet or when the state's array is too short
            // for this index.
            if (generator.sensorState != null && generator.sensorState.sensorValues != null && sensorIndex < generator.sensorState.sensorValues.length) {
                JsonBurnin json = new JsonBurnin();
                json.index = sensorIndex;
                json.name = name;

                // Anything other than ACTIVE or INACTIVE, such as UNKNOWN, gets the blank text and
                // leaves active null.
                switch (generator.sensorState.sensorValues[sensorIndex]) {
                    case ACTIVE:
                        json.statusText = on;
                        json.active = true;
                        break;
                    case INACTIVE:
                        json.statusText = off;
                        json.active = false;
                        break;
                    default:
                        json.statusText = unknown;
                        break;
                }

                objs.add(json);
            }
        }
    }

    private class GaugeElement extends NamedElement implements Element {
        private int gaugeIndex;

        public GaugeElement(String name, int gaugeIndex, String text, String offText) {
            this.name = name;
            this.gaugeIndex = gaugeIndex;
        }

        @Override
        public void render(List<JsonBurnin> objs, BurninGenerator generator) {
            if (generator.sensorState != null && generator.sensorState.gaugeValues != null && gaugeIndex < generator.sensorState.gaugeValues.length) {
                JsonBurnin json = new JsonBurnin();
                json.index = gaugeIndex;
                json.name = name;
                // A missing reading still emits the entry, with index and name but no value.
                Double value = generator.sensorState.gaugeValues[gaugeIndex];
                if (value != null) {
                    json.value = value;
                }

                objs.add(json);
            }
        }
    }

    private class WmicElement extends NamedElement implements Element {
        private String prefix;
        private int baseWmicIndex;

        public WmicElement(String prefix, int baseWmicIndex) {
            this.prefix = prefix;
            this.baseWmicIndex = baseWmicIndex;
        }

        @Override
        public void render(List<JsonBurnin> objs, BurninGenerator generator) {
            // Needs three slots starting at base: an array of length 5 allows base up to 2.
            if (generator.sensorState != null && generator.sensorState.sensorValues != null && baseWmicIndex <= generator.sensorState.sensorValues.length - 3) {
                JsonBurnin json = new JsonBurnin();
                json.index = baseWmicIndex;
                json.name = prefix + "-wmic";

                String statusText;
                int state;

                GpioValue[] states = generator.sensorState.sensorValues;
                // Carrier inactive gives carrier lost. Otherwise, record button inactive gives ok.
                // With both active, mute decides between mute and recording, e.g. carrier and
                // record active with mute inactive gives "recording", state 2.
                if (states[baseWmicIndex].isActive()) {
                    if (states[baseWmicIndex + 1].isActive()) {
                        if (states[baseWmicIndex + 2].isActive()) {
                            statusText = "mute";
                            state = JsonBurnin.WMIC_MUTE;
                        } else {
                            statusText = "recording";
                            state = JsonBurnin.WMIC_RECORDING;
                        }
                    } else {
                        statusText = "ok";
                        state = JsonBurnin.WMIC_OK;
                    }
                } else {
                    statusText = "carrier lost";
                    state = JsonBurnin.WMIC_CARRIER_LOST;
                }

                json.statusText = statusText;
                json.state = state;

                objs.add(json);
            }
        }
    }

    private final Gson gson = MetadataGsonBuilder.createWebApiGson(true);

    @Override
    public TimeUnit getTimeDisplayChangeInterval() {
        // Null tells LiveBurninGenerator not to schedule periodic refreshes, so only sensor
        // changes trigger new text.
        return null;
    }
}
