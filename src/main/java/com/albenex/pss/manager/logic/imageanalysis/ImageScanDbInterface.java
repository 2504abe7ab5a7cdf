/*
 * Declares persistence operations for image scans: save a new scan, list those matching a filter,
 * update, delete one or more, fetch by id, and supply a scan-to-scan initializer function.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.model.imageanalysis.ImageScan;

import java.util.List;
import java.util.function.Function;

interface ImageScanDbInterface {

    Function<ImageScan, ImageScan> getImageScanInitializer();

    void saveNewScan(ImageScan scan);

    List<ImageScan> findAllInDb(Function<ImageScan, Boolean> filter);

    void updateImageScanInDb(ImageScan scan);

    void delete(ImageScan... scan);

    ImageScan getById(long id);
}
