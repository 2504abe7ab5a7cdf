package com.albenex.pss.manager.metadata;

/**
 * Base of objects whose JSON form can be patched by a stored override string: the JSON in
 * {@link #overrides} is merged over the object's own JSON when it is written (see
 * ObjectWithGsonOverridesTypeAdapter, registered by {@link MetadataGsonBuilder}).
 */
public abstract class ObjectWithGsonOverrides {

    /** JSON object merged over this object's JSON on output; null or empty for none. */
    public transient String overrides;
}
