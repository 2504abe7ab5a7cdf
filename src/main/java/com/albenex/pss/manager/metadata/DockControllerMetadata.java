package com.albenex.pss.manager.metadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dock controller as metadata streams name it: its id and short id. A site's dock controller is
 * known on the central server from it.
 */
public class DockControllerMetadata extends ReferenceableMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String did;
    private String shortId;

    protected DockControllerMetadata() {
    }

    public DockControllerMetadata(String did, String shortId) {
        this.did = did;
        this.shortId = shortId;
    }

    public String getDid() {
        return did;
    }

    public String getShortId() {
        return shortId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DockControllerMetadata that = (DockControllerMetadata) o;
        return Objects.equals(did, that.did) && Objects.equals(shortId, that.shortId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(did, shortId);
    }
}
