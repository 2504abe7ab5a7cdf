package com.albenex.pss.manager.metadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * A device as metadata streams and imports name it: its long and short ids, its random id, and
 * whether it is a source device (footage imported rather than recorded). On import a missing
 * device is created from it.
 */
public class DeviceMetadata extends ReferenceableMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String longId;
    private String shortId;
    private int randomId;
    private boolean source;

    protected DeviceMetadata() {
    }

    public DeviceMetadata(String longId, String shortId, int randomId, boolean source) {
        this.longId = longId;
        this.shortId = shortId;
        this.randomId = randomId;
        this.source = source;
    }

    public String getLongId() {
        return longId;
    }

    public String getShortId() {
        return shortId;
    }

    public int getRandomId() {
        return randomId;
    }

    public boolean isSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceMetadata that = (DeviceMetadata) o;
        return randomId == that.randomId && source == that.source && Objects.equals(longId, that.longId)
            && Objects.equals(shortId, that.shortId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(longId, shortId, randomId, source);
    }

    @Override
    public String toString() {
        return longId;
    }
}
