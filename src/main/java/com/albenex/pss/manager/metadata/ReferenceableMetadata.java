package com.albenex.pss.manager.metadata;

/**
 * Base of metadata objects that many records share (users, custom fields, devices...). In a
 * metadata stream written by {@link MetadataGsonBuilder#createRefGson()} each one is written in
 * full once and referenced by number after that.
 */
public abstract class ReferenceableMetadata {
}
