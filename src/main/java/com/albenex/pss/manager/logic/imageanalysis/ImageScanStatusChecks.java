/*
 * Classifies image scans by state and age, for use in deciding whether a scan is retried, kept or
 * deleted. A scan counts as timed out once its creation instant lies before a cutoff that DateUtil
 * derives from the current time and timeoutMins.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.Date;

public record ImageScanStatusChecks(int timeoutMins) {

    boolean notStarted(ImageScan imageScan) {
        return imageScan.getImageScanState().equals(ImageScan.ImageScanState.PENDING);
    }

    boolean processingAndNotTimedOut(ImageScan imageScan) {
        return imageScan.getImageScanState().equals(ImageScan.ImageScanState.PROCESSING) && !timedOut(imageScan);
    }

    boolean needsRetry(ImageScan imageScan) {
        return imageScan.getImageScanState().equals(ImageScan.ImageScanState.FAILED) && !timedOut(imageScan);
    }

    /**
     * A timed-out scan counts here whatever its state; a processed scan counts however new it is.
     */
    boolean oldOrCompleted(ImageScan updated) {
        return updated.getImageScanState().equals(ImageScan.ImageScanState.PROCESSED)
                || timedOut(updated);
    }

    boolean timedOut(ImageScan scan) {
        Instant created = scan.getCreatedAt();
        Date oldestAllowed = DateUtil.nMinutesBeforeDefaulted(DateUtil.getNow(), timeoutMins);
        // The comparison is strict, so a scan created exactly at the cutoff is not timed out.
        return created.isBefore(oldestAllowed.toInstant());
    }
}
