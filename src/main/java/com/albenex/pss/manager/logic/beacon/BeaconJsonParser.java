package com.albenex.pss.manager.logic.beacon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class BeaconJsonParser {

    /**
     * Gson instances are thread-safe, so one shared instance serves all calls.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final Type BEACON_WRAPPER_TYPE = new TypeToken<Map<String, List<Beacon>>>() {}.getType();
    private static final String BEACONS_JSON_KEY = "beacons";

    private BeaconJsonParser() { }

    /**
     * Deserializes the persisted {@code beacons_json} value and returns the beacons list.
     *
     * @param beaconsJson raw JSON string, e.g. {@code {"beacons":[...]}}.
     * @return List of parsed beacons. Never null. Empty if the input is blank or the field is missing.
     * @throws IllegalStateException if {@code beaconsJson} is not a valid JSON string.
     */
    public static List<Beacon> parse(String beaconsJson) {
        // Null and blank input give an empty list rather than an error.
        if (beaconsJson == null || beaconsJson.isBlank()) {
            return List.of();
        }

        Map<String, List<Beacon>> wrapper;
        try {
            wrapper = GSON.fromJson(beaconsJson, BEACON_WRAPPER_TYPE);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "This should never happen. Failed to parse beacons JSON: "  + e.getMessage()
                            + ". Json was: " + beaconsJson, e
                    );
        }
        // Gson returns null for input such as the literal null.
        if (wrapper == null) {
            return List.of();
        }

        // A missing beacons key or an explicit JSON null value gives an empty list.
        List<Beacon> beacons = wrapper.get(BEACONS_JSON_KEY);
        return beacons == null ? List.of() : beacons;
    }
}
