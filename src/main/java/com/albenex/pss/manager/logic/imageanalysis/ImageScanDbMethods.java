/*
 * Wraps database access for image scans, with each method opening its own hibernate thread context
 * from the shared logic object: read-only for lookups, writable for saves, updates and deletes,
 * which commit inside the context. Every method but findAllInDb catches and logs its exceptions,
 * so callers see a null result or no change rather than an error. The initializer reloads a scan
 * and attaches a geofix to the scan's device, picked by a fallback chain. Updates use the status
 * checker to drop processed or timed-out scans in the same transaction.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

class ImageScanDbMethods implements ImageScanDbInterface {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final boolean debug;
    private final ImageScanStatusChecks checker;

    ImageScanDbMethods(Logic logic, ImageScanStatusChecks checker) {
        this.logic = logic;
        // Read once here, so debug output is fixed for the life of this object.
        this.debug = logic.getInitSettings().getImageAnalysisInitSettings().isDebugLogging();
        this.checker = checker;
    }

    @Override
    public Function<ImageScan, ImageScan> getImageScanInitializer() {
        // A null result means the scan was not found or loading failed, which tells the caller to
        // skip the scan.
        return is -> {
            ImageScan updated = null;
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                updated = ctxt.db.imageScans.get(is);
                if (updated != null) {
                    VideoFile videoFile = ctxt.db.videoFiles.get(updated.getImageFile());
                    Device device = ctxt.db.devices.get(updated.getImageFile().getDevice());
                    GeoFixEntryAdto geoFix = tryGetGeoFix(videoFile, device, ctxt);
                    debugLog("Geofix %sset for device %s", geoFix == null ? "not " : "", device.getDisplayId());
                    // The chosen geofix, possibly null, is set on the device object loaded in this
                    // context.
                    device.setGeoFix(geoFix);
                }
            } catch (Exception e) {
                LOG.error(e, "Error initializing image scan %s - has this been updated already?", is);
            }
            return updated;
        };
    }

    /**
     * Returns the first geofix found, in this order: the one already on the device, then the first
     * DB entry found for the video file with the 10_000L argument, then the controller's current
     * geofix, and finally the controller's most recent one, which may itself be null.
     */
    private GeoFixEntryAdto tryGetGeoFix(VideoFile image, Device device, PssHibernateThreadContext ctxt) {
        if (device.getGeoFix() != null) {
            debugLog("Got geofix from device");
            return device.getGeoFix();
        } else {
            GeoFixEntry geoFixForVideo = ctxt.db.geoFixEntries.find(image, 10_000L).stream()
                    .findFirst()
                    .orElse(null);
            if (geoFixForVideo != null) {
                debugLog("Got geofix from video");
                return GeoFixEntryAdto.fromEntry(geoFixForVideo);
            } else {
                DeviceController dc = logic.deviceLogic().findDeviceController(device);
                GeoFixEntryAdto geoFix = dc.getCurrentGeoFix();
                if (geoFix != null) {
                    debugLog("Got the current geofix from controller for %s", device.getDisplayId());
                    return geoFix;
                } else {
                    debugLog("No current geofix, trying to use most recent from controller for %s", device.getDisplayId());
                    return dc.getMostRecentGeoFix();
                }
            }
        }
    }

    @Override
    public final void saveNewScan(ImageScan imageScan) {
        // The commit happens before try-with-resources closes the context; a failure is logged and
        // the scan is not saved.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.imageScans.save(imageScan);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Error handling new scan");
        }
    }

    @Override
    public final List<ImageScan> findAllInDb(Function<ImageScan, Boolean> filter) {
        List<ImageScan> all;
        // There is no catch here, so a failed read reaches the caller; the filter then runs in
        // memory after the context has closed.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            all = ctxt.db.imageScans.findAll();
        }
        return all.stream().filter(filter::apply).toList();
    }

    @Override
    public final void updateImageScanInDb(ImageScan updated) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            debugLog("Update scan %s", updated);
            ctxt.db.imageScans.update(updated);
            // The update is written first, and a scan that is processed or timed out is then
            // deleted in the same transaction, before the single commit.
            if (checker.oldOrCompleted(updated)) {
                debugLog("Deleting scan %s", updated);
                ctxt.db.imageScans.delete(updated);
            }
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Error updating image scan %s at state %s", updated.getId(), updated.getImageScanState());
        }
    }

    @Override
    public final void delete(ImageScan... imageScan) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Each scan is fetched again by id inside this context before it is deleted; ids no
            // longer in the DB give null and are skipped.
            Arrays.stream(imageScan)
                    .map(i -> ctxt.db.imageScans.get(i.getId()))
                    .filter(Objects::nonNull)
                    .forEach(i -> {
                        // The error message is added only for failed scans, e.g. "Deleting
                        // 7::FAILED (reason)".
                        debugLog("Deleting %s::%s%s", i.getId(), i.getImageScanState(),
                                i.getImageScanState().equals(ImageScan.ImageScanState.FAILED) ? " (" + i.getErrorMessage() + ")" : "");
                        ctxt.db.imageScans.delete(i);
                    });
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Error deleting images");
        }
    }

    @Override
    public ImageScan getById(long id) {
        // Stays null when the id is not found or the lookup throws.
        ImageScan scan = null;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            scan = ctxt.db.imageScans.get(Long.valueOf(id));
        } catch (Exception e) {
            LOG.error(e, "Error finding image by id " + id);
        }
        return scan;
    }

    private void debugLog(String msg, Object... params) {
        if (debug) {
            LOG.info(msg, params);
        }
    }

}
