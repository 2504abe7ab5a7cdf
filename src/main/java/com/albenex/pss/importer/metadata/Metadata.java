package com.albenex.pss.importer.metadata;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of an imported asset: named values of the asset itself, and child nodes holding the
 * values that came from elsewhere (the import profile, sidecar metadata files), each under the path
 * of its source and marked as coming from a trusted source or not.
 * <p>
 * A lookup with children searches this node first, then the children in the order they were made.
 */
public class Metadata {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<Path, Metadata> children = new LinkedHashMap<>();
    private final boolean trustedSource;

    public Metadata() {
        this(true);
    }

    private Metadata(boolean trustedSource) {
        this.trustedSource = trustedSource;
    }

    public boolean isTrustedSource() {
        return trustedSource;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The keys of this node's own values. */
    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * @param includeChildren - also look in the child nodes when this node lacks the key
     * @return the value, or null
     */
    public Object get(String key, boolean includeChildren) {
        Object value = values.get(key);
        if (value == null && includeChildren) {
            for (Metadata child : children.values()) {
                value = child.get(key, true);
                if (value != null) {
                    break;
                }
            }
        }
        return value;
    }

    /**
     * The child node for the source path, made if there is none yet (an existing node keeps the
     * trust it was made with).
     */
    public Metadata create(Path path, boolean trustedSource) {
        return children.computeIfAbsent(path, p -> new Metadata(trustedSource));
    }

    public boolean containsPath(Path path) {
        return children.containsKey(path);
    }
}
