/*
 * JPA static metamodel for ImageScan, which lets Criteria queries refer to its persistent
 * attributes through typed constants. The persistence provider fills the volatile
 * SingularAttribute fields when it starts, and the String constants carry the same attribute names
 * for APIs that take names.
 */
package com.albenex.pss.manager.model.imageanalysis;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(ImageScan.class)
public abstract class ImageScan_ extends SerializableHibernateEntity_ {
    /**
     * Stays null until the persistence unit is initialised, so read these fields only after
     * startup.
     */
    public static volatile SingularAttribute<ImageScan, VideoFile> imageFile;
    public static volatile SingularAttribute<ImageScan, Instant> createdAt;
    public static volatile SingularAttribute<ImageScan, ImageScan.ImageScanState> imageScanState;
    public static volatile SingularAttribute<ImageScan, Instant> processedAt;
    public static volatile SingularAttribute<ImageScan, String> errorMessage;
    public static volatile SingularAttribute<ImageScan, String> uploadFilename;

    /**
     * Each constant must match the ImageScan property name exactly, e.g. "imageScanState" for
     * getImageScanState.
     */
    public static final String IMAGE_FILE = "imageFile";
    public static final String CREATED_AT = "createdAt";
    public static final String IMAGE_SCAN_STATE = "imageScanState";
    public static final String PROCESSED_AT = "processedAt";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String UPLOAD_FILENAME = "uploadFilename";
}
