package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where an audited event happened (a dock, a basestation, a client...) as metadata streams name
 * it: the kind and identifier of the location, its display name and the basestation it belongs
 * to (null when it is the basestation of the entry that refers to it).
 */
public class AuditLocationMetadata extends ReferenceableMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private BasestationMetadata basestation;
    private AuditLocationType type;
    private String identifier;
    private String displayName;

    protected AuditLocationMetadata() {
    }

    public AuditLocationMetadata(AuditLocation location) {
        this.basestation = location.getBasestation() == null ? null : new BasestationMetadata(location.getBasestation());
        this.type = location.getType();
        this.identifier = location.getIdentifier();
        this.displayName = location.getDisplayName();
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }

    public AuditLocationType getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** True when this names the location (see {@link #areSame}). */
    public boolean isSameAs(AuditLocation location) {
        return areSame(this, location);
    }

    /**
     * True when the metadata names the location: same kind and identifier (and basestation, when
     * the metadata gives one). Two nulls are the same; a null and a location are not.
     */
    public static boolean areSame(AuditLocationMetadata metadata, AuditLocation location) {
        if (metadata == null || location == null) {
            return metadata == null && location == null;
        }
        if (metadata.type != location.getType() || !Objects.equals(metadata.identifier, location.getIdentifier())) {
            return false;
        }
        if (metadata.basestation == null || location.getBasestation() == null) {
            return true;
        }
        return Objects.equals(metadata.basestation.getUuid(), location.getBasestation().getUuid());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuditLocationMetadata that = (AuditLocationMetadata) o;
        return Objects.equals(basestation, that.basestation) && type == that.type
            && Objects.equals(identifier, that.identifier) && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(basestation, type, identifier, displayName);
    }
}
