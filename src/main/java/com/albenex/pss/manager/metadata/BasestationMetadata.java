/*
 * Carries a basestation's random id, UUID and display name into metadata, with equality by value
 * over all three.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Basestation;

import java.io.Serializable;
import java.util.Objects;

/**
 * A basestation (server or site) as metadata streams name it: its random id, UUID and display
 * name. On import it is found or created from these.
 */
public class BasestationMetadata extends ReferenceableMetadata implements Serializable {

    /**
     * A fixed version number for Java serialization, which the class supports through
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    private int randomId;
    private String uuid;
    private String displayName;

    protected BasestationMetadata() {
    }

    public BasestationMetadata(Basestation basestation) {
        this.randomId = basestation.getRandomId();
        this.uuid = basestation.getUuid();
        this.displayName = basestation.getDisplayName();
    }

    public int getRandomId() {
        return randomId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BasestationMetadata that = (BasestationMetadata) o;
        // The display name takes part, so two copies of one basestation compare unequal after a
        // rename; hashCode uses the same three fields to stay consistent with equals.
        return randomId == that.randomId && Objects.equals(uuid, that.uuid) && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(randomId, uuid, displayName);
    }
}
