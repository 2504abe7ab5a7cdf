/*
 * Typed attribute handles and name constants for the seven persisted DeviceFile properties, which
 * subclasses such as DeviceAuxFile_ extend with their own. The fields stay null until the
 * persistence unit has started, so code must not read them from static initialisers.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for DeviceFile, filled by the provider at startup.
 */
@StaticMetamodel(DeviceFile.class)
public abstract class DeviceFile_ extends SerializableReplicatableHibernateEntity_ {
    public static volatile SingularAttribute<DeviceFile, Device> device;
    public static volatile SingularAttribute<DeviceFile, String> name;
    public static volatile SingularAttribute<DeviceFile, FileSpace> fileSpace;
    public static volatile SingularAttribute<DeviceFile, Long> size;
    public static volatile SingularAttribute<DeviceFile, Boolean> contentOkay;
    public static volatile SingularAttribute<DeviceFile, Date> downloadTimeStamp;
    /**
     * deletionInfo has no attribute here because its getter is transient and so not mapped.
     */
    public static volatile SingularAttribute<DeviceFile, Date> deletionTimeStamp;
    public static volatile MappedSuperclassType<DeviceFile> class_;

    /**
     * Each constant equals the bean property name taken from its getter, so getDownloadTimeStamp
     * gives downloadTimeStamp, for use where a string path is wanted.
     */
    public static final String DEVICE = "device";
    public static final String NAME = "name";
    public static final String FILE_SPACE = "fileSpace";
    public static final String SIZE = "size";
    public static final String CONTENT_OKAY = "contentOkay";
    public static final String DOWNLOAD_TIME_STAMP = "downloadTimeStamp";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
}
