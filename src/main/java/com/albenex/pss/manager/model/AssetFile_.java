/*
 * JPA static metamodel for AssetFile: the provider fills the volatile attributes for typed
 * criteria queries, and the constants name the same properties as strings.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AssetFile.class)
public abstract class AssetFile_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<AssetFile, Long> size;
    public static volatile SingularAttribute<AssetFile, Boolean> contentOkay;
    public static volatile SingularAttribute<AssetFile, String> name;
    /**
     * digests is a ListAttribute because it maps an ordered element collection, not a single
     * value.
     */
    public static volatile ListAttribute<AssetFile, FileDigest> digests;
    public static volatile SingularAttribute<AssetFile, VideoFile> videoFile;
    public static volatile EntityType<AssetFile> class_;

    public static final String SIZE = "size";
    public static final String CONTENT_OKAY = "contentOkay";
    public static final String NAME = "name";
    public static final String DIGESTS = "digests";
    public static final String VIDEO_FILE = "videoFile";
}
