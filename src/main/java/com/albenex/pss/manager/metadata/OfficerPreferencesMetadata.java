/*
 * Carries one officer's preferences as plain values: the user name, edit time and nested string
 * map, all read from an OfficerPreferences. Equality and hashing cover exactly those three fields,
 * so two snapshots match only when all three match.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.OfficerPreferences;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public class OfficerPreferencesMetadata {
    private String username;
    private Instant editTimestamp;
    private Map<String, Map<String, String>> data;

    /**
     * Leaves every field null, so the getters return null and two such instances compare equal.
     */
    protected OfficerPreferencesMetadata() {
    }

    public OfficerPreferencesMetadata(OfficerPreferences officerPreferences) {
        this.username = officerPreferences.getUser().getUsername();
        this.editTimestamp = officerPreferences.getEditTimestamp();
        this.data = officerPreferences.getData();
    }

    public String getUsername() {
        return username;
    }

    public Instant getEditTimestamp() {
        return editTimestamp;
    }

    public Map<String, Map<String, String>> getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means an instance never equals a
        // subclass instance, even when all three fields match.
        if (o == null || getClass() != o.getClass())
            return false;

        OfficerPreferencesMetadata that = (OfficerPreferencesMetadata)o;
        return Objects.equals(username, that.username) && Objects.equals(editTimestamp, that.editTimestamp)
                && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, editTimestamp, data);
    }
}
