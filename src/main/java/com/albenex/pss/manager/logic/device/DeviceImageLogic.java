package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.DeviceImageMetadata;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The firmware images held for devices: which image is the default for a device's hardware,
 * which images a device can take, storing and replacing images, and the version rules of
 * upgrades. Firmware versions are dotted numbers ("3.1.0"); an image version may carry more text
 * after a space ("3.1.0 build7"), which the bare version drops.
 *
 * Images replicated from the central manager arrive without their file; the file is fetched on
 * first use (initiateFetchFromCvm) through the connection to the central manager, and fetched
 * again while it is pending (getPendingCvmFetches) until it has arrived.
 */
public class DeviceImageLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    private final DeviceLogic deviceLogic;
    private final TracingExecutor executor;
    private final Set<String> pendingCvmFetches = ConcurrentHashMap.newKeySet();
    private final Set<String> fetchingFromCvm = ConcurrentHashMap.newKeySet();
    private volatile ScheduledFuture<?> cycleTask;

    public DeviceImageLogic(Logic logic, DeviceLogic deviceLogic, PssServerListenerSet listeners, TracingExecutor executor) {
        super(logic, listeners);
        this.deviceLogic = deviceLogic;
        this.executor = executor;
    }

    public void shutdown() {
        ScheduledFuture<?> task = cycleTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    // --- version rules ---

    /** The version without anything after the first space; null for null. */
    public static String getBareSoftwareVersionFor(String imageVersion) {
        return imageVersion == null ? null : DeviceImage.getBareSoftwareVersion(imageVersion.trim());
    }

    public static boolean isValidFirmwareVersion(String version) {
        String bare = getBareSoftwareVersionFor(version);
        return bare != null && VERSION.matcher(bare).matches();
    }

    /** Whether version a is newer than version b (dotted numbers compared part by part; invalid versions are never newer). */
    public static boolean isNewerFirmwareVersion(String a, String b) {
        if (!isValidFirmwareVersion(a) || !isValidFirmwareVersion(b)) {
            return false;
        }
        return compareVersions(getBareSoftwareVersionFor(a), getBareSoftwareVersionFor(b)) > 0;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * Whether a device running fromVersion may take the image: every capability the image requires
     * must be offered by the device (else UPGRADE_INCOMPATIBLE), and every capability the device's
     * current firmware requires must be offered by the image (else DOWNGRADE_INCOMPATIBLE). With
     * the compatibility check disabled every image is allowed.
     */
    public static DeviceUpgradeAllowedStatus isAllowedUpgrade(AuditDeviceType deviceType, String fromVersion, String toVersion,
            Collection<String> deviceCapabilities, Collection<String> deviceRequiredCapabilities,
            Collection<String> imageCapabilities, Collection<String> imageRequiredCapabilities, boolean compatibilityCheckEnabled) {
        if (!compatibilityCheckEnabled) {
            return DeviceUpgradeAllowedStatus.ALLOWED;
        }
        if (imageRequiredCapabilities != null && !imageRequiredCapabilities.isEmpty()
                && (deviceCapabilities == null || !deviceCapabilities.containsAll(imageRequiredCapabilities))) {
            LOG.info("Image %s not allowed on %s %s: device lacks required capabilities %s", toVersion, deviceType, fromVersion, imageRequiredCapabilities);
            return DeviceUpgradeAllowedStatus.UPGRADE_INCOMPATIBLE;
        }
        if (deviceRequiredCapabilities != null && !deviceRequiredCapabilities.isEmpty()
                && (imageCapabilities == null || !imageCapabilities.containsAll(deviceRequiredCapabilities))) {
            LOG.info("Image %s not allowed on %s %s: image lacks capabilities %s", toVersion, deviceType, fromVersion, deviceRequiredCapabilities);
            return DeviceUpgradeAllowedStatus.DOWNGRADE_INCOMPATIBLE;
        }
        return DeviceUpgradeAllowedStatus.ALLOWED;
    }

    // --- image selection ---

    /** The images (not deleted) a device with the hardware can take, in id order. */
    public List<DeviceImage> getCompatibleDeviceImages(DeviceImageHwRequirements hwRequirements) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.deviceImages.getImages(false, null, hwRequirements);
        }
    }

    /** The default image for the hardware, or null when none is marked default. */
    public DeviceImage getDefaultDeviceImage(DeviceImageHwRequirements hwRequirements) {
        return getCompatibleDeviceImages(hwRequirements).stream().filter(DeviceImage::getIsDefault).findFirst().orElse(null);
    }

    /**
     * Whether the new image would become the default of its type: with "use latest by default" it
     * does when no stored image of its type and hardware is newer; otherwise when none is default.
     */
    public boolean wouldSelectAsNewDefault(DeviceImage image) {
        if (image.getImageType() == null || !image.getImageType().supportsAutoDefault()) {
            return false;
        }
        List<DeviceImage> sameType = getSameTypeImages(image);
        if (getSettings().getFirmwareUseLatestByDefault()) {
            return sameType.stream().noneMatch(other -> isNewerFirmwareVersion(other.getImageVersion(), image.getImageVersion()));
        }
        return sameType.stream().noneMatch(DeviceImage::getIsDefault);
    }

    private List<DeviceImage> getSameTypeImages(DeviceImage image) {
        List<DeviceImage> result = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (DeviceImage other : ctxt.db.deviceImages.getImages(false, image.getImageType(), null)) {
                if (!Objects.equals(other.getImageId(), image.getImageId()) && sharesHardware(other, image)) {
                    result.add(other);
                }
            }
        }
        return result;
    }

    private static boolean sharesHardware(DeviceImage a, DeviceImage b) {
        if (a.getHwRevisions() == null || b.getHwRevisions() == null) {
            return true;
        }
        for (String rev : a.getHwRevisions()) {
            for (String other : b.getHwRevisions()) {
                if (Objects.equals(rev, other)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- storing images ---

    /**
     * Stores a new or changed image (matched by image id), applying the default rule: an image
     * made default clears the default flag of the other images of its type and hardware.
     */
    public void updateDeviceImage(DeviceImage image, AuditSession auditSession) {
        boolean makeDefault = image.getIsDefault() || wouldSelectAsNewDefault(image);
        DeviceImage stored;
        Changes changes = null;
        try (PssHibernateThreadContext ctxt = getContext()) {
            stored = image.getImageId() == null ? null : ctxt.db.deviceImages.getByImageId(image.getImageId(), false);
            if (stored == null) {
                stored = image;
            } else if (stored != image) {
                changes = stored.update(image);
            }
            stored.setIsDefault(makeDefault);
            ctxt.db.deviceImages.save(stored);
            if (makeDefault) {
                clearOtherDefaults(ctxt, stored);
            }
            ctxt.commit();
        }
        if (changes == null) {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_IMAGE_ADD, stored.getAuditName());
        } else if (changes.hasChanged()) {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_IMAGE_UPDATE, stored.getAuditName(), changes.changedString());
        }
        fireImagesUpdated();
    }

    private void clearOtherDefaults(PssHibernateThreadContext ctxt, DeviceImage image) {
        for (DeviceImage other : ctxt.db.deviceImages.getImages(false, image.getImageType(), null)) {
            if (other != image && other.getIsDefault() && !Objects.equals(other.getImageId(), image.getImageId()) && sharesHardware(other, image)) {
                other.setIsDefault(false);
                ctxt.db.deviceImages.save(other);
            }
        }
    }

    /** The file of images was deleted from storage: the images using it are deleted too. */
    public void attachedFileDeleted(AttachedFile attachedFile) {
        boolean changed = false;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (DeviceImage image : ctxt.db.deviceImages.getImages(false, null, null)) {
                if (image.getImageFile() != null && Objects.equals(image.getImageFile().getId(), attachedFile.getId())) {
                    image.delete();
                    image.setIsDefault(false);
                    ctxt.db.deviceImages.save(image);
                    changed = true;
                    LOG.info("Device image %s deleted with its file", image.getAuditName());
                }
            }
            ctxt.commit();
        }
        if (changed) {
            fireImagesUpdated();
        }
    }

    /**
     * Applies the images replicated from the central manager: new ones are added without their
     * file (fetched on first use), known ones are updated, and local images no longer listed are
     * deleted.
     */
    public void importImagesMetadata(List<DeviceImageMetadata> images) {
        Set<String> listed = ConcurrentHashMap.newKeySet();
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (DeviceImageMetadata metadata : images) {
                DeviceImage incoming = metadata.toDeviceImage();
                listed.add(incoming.getImageId());
                DeviceImage stored = ctxt.db.deviceImages.getByImageId(incoming.getImageId(), false);
                if (stored == null) {
                    ctxt.db.deviceImages.save(incoming);
                } else {
                    stored.update(incoming);
                    stored.setIsDefault(incoming.getIsDefault());
                    ctxt.db.deviceImages.save(stored);
                }
            }
            for (DeviceImage local : ctxt.db.deviceImages.getImages(false, null, null)) {
                if (!listed.contains(local.getImageId())) {
                    local.delete();
                    local.setIsDefault(false);
                    ctxt.db.deviceImages.save(local);
                }
            }
            ctxt.commit();
        }
        LOG.info("Imported %s replicated device images", images.size());
        fireImagesUpdated();
    }

    /**
     * Makes sure every image type that can be default has a default where images exist: the
     * newest image of a type without a default becomes its default. Built-in firmware is not
     * shipped as files in this installation, so nothing else is imported.
     */
    public void importBuiltInFirmwareImage() {
        boolean changed = false;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (DeviceImage.DeviceImageType type : DeviceImage.AUTO_MANAGEABLE_IMAGE_TYPES) {
                List<DeviceImage> typeImages = ctxt.db.deviceImages.getImages(false, type, null);
                if (typeImages.isEmpty() || typeImages.stream().anyMatch(DeviceImage::getIsDefault)) {
                    continue;
                }
                DeviceImage newest = typeImages.stream().filter(i -> isValidFirmwareVersion(i.getImageVersion()))
                        .max(Comparator.comparing(DeviceImage::getBareSoftwareVersion, DeviceImageLogic::compareVersions)).orElse(null);
                if (newest != null) {
                    newest.setIsDefault(true);
                    ctxt.db.deviceImages.save(newest);
                    changed = true;
                }
            }
            ctxt.commit();
        }
        if (changed) {
            fireImagesUpdated();
        }
    }

    /**
     * Test aid: every given number of minutes, moves the default of each image type to the next
     * image of that type (0 stops cycling).
     */
    public synchronized void cycleDefaultFirmwareImages(int minutes) {
        if (cycleTask != null) {
            cycleTask.cancel(false);
            cycleTask = null;
        }
        if (minutes <= 0 || executor == null) {
            return;
        }
        cycleTask = executor.scheduleWithFixedDelay("cycle default firmware images", this::cycleDefaults, minutes, minutes, TimeUnit.MINUTES);
    }

    private void cycleDefaults() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (DeviceImage.DeviceImageType type : DeviceImage.AUTO_MANAGEABLE_IMAGE_TYPES) {
                List<DeviceImage> typeImages = ctxt.db.deviceImages.getImages(false, type, null);
                if (typeImages.size() < 2) {
                    continue;
                }
                int current = -1;
                for (int i = 0; i < typeImages.size(); i++) {
                    if (typeImages.get(i).getIsDefault()) {
                        current = i;
                    }
                    typeImages.get(i).setIsDefault(false);
                }
                typeImages.get((current + 1) % typeImages.size()).setIsDefault(true);
                typeImages.forEach(ctxt.db.deviceImages::save);
            }
            ctxt.commit();
        } catch (RuntimeException e) {
            LOG.error(e, "Failed to cycle default firmware images");
        }
        fireImagesUpdated();
    }

    /** Records that the image's file has to come from the central manager, and starts fetching it. */
    public void initiateFetchFromCvm(DeviceImage image) {
        if (image == null || StringUtil.isEmpty(image.getImageId())) {
            return;
        }
        if (!getSettings().getVdsConnectToServer()) {
            LOG.warn("Device image %s has no file and this server is not a site of a central manager", image.getAuditName());
            return;
        }
        if (pendingCvmFetches.add(image.getImageId())) {
            LOG.info("Device image %s to be fetched from the central manager", image.getAuditName());
        }
        fetchFromCvmLater(image.getImageId());
    }

    /** The ids of the images waiting for their file from the central manager. */
    public Set<String> getPendingCvmFetches() {
        return Set.copyOf(pendingCvmFetches);
    }

    /**
     * Fetches the files of the images still waiting for them (the connection to the central
     * manager calls this while it works, so a fetch that failed is tried again).
     */
    public void fetchPendingFromCvm() {
        getPendingCvmFetches().forEach(this::fetchFromCvmLater);
    }

    /**
     * Copies the image's file to the target, fetching it from the central manager first when it
     * has not arrived yet (waiting up to the given time); false when there is no such image or its
     * file did not arrive in time.
     */
    public boolean copyImageFile(String imageId, Path target, Duration wait) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + wait.toMillis();
        while (true) {
            DeviceImage image;
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                image = ctxt.db.deviceImages.getByImageId(imageId, false);
            }
            if (image == null) {
                return false;
            }
            if (image.getImageFile() != null) {
                try (LockedFileStoreFile file = logic.getLockedFileStoreFile(image.getImageFile()); InputStream in = file.read()) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (FileStoreLockException | FileStoreUnavailableException e) {
                    throw new IOException("Cannot read device image " + imageId + ": " + e.getMessage(), e);
                }
                return true;
            }
            initiateFetchFromCvm(image);
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(1000);
        }
    }

    private void fetchFromCvmLater(String imageId) {
        if (!fetchingFromCvm.add(imageId)) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                fetchFromCvm(imageId);
            } catch (Throwable e) {
                LOG.error(e, "Fetching device image %s from the central manager failed", imageId);
            } finally {
                fetchingFromCvm.remove(imageId);
            }
        }, "device-image-fetch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads the image's file from the central manager and keeps it as the image's file; an
     * image that cannot be fetched now stays pending.
     */
    private void fetchFromCvm(String imageId) throws Exception {
        File download = File.createTempFile("cvm-image-", ".img");
        try {
            VdsResponse r = logic.getVdsClient().downloadDeviceImage(imageId, download);
            if (!r.isOk()) {
                LOG.info("Device image %s not fetched from the central manager: %s", imageId, r);
                return;
            }
            AttachedFile file = new AttachedFile(imageId + ".img", AttachedFile.AttachmentType.DEVICE_IMAGE);
            try (PssHibernateThreadContext ctxt = getContext()) {
                ctxt.db.attachedFiles.save(file);
                ctxt.commit();
            }
            file = logic.reserveSpaceForAttachment(file, download.length());
            boolean written = false;
            try (ExclusiveFileStoreFile stored = logic.getExclusiveFileStoreFile(file)) {
                stored.copyFrom(download);
                written = true;
            } finally {
                if (!written) {
                    logic.unreserveSpaceForAttachment(file);
                }
            }
            logic.attachmentUploaded(file);
            try (PssHibernateThreadContext ctxt = getContext()) {
                DeviceImage image = ctxt.db.deviceImages.getByImageId(imageId, false);
                if (image != null && image.getImageFile() == null) {
                    image.setImageFile(ctxt.db.attachedFiles.get(file));
                    ctxt.db.deviceImages.save(image);
                }
                ctxt.commit();
            }
            pendingCvmFetches.remove(imageId);
            LOG.info("Device image %s fetched from the central manager (%s bytes)", imageId, download.length());
            fireImagesUpdated();
        } finally {
            Files.deleteIfExists(download.toPath());
        }
    }

    private void fireImagesUpdated() {
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.deviceImagesUpdated = true;
        logic.fireConfigurationChanged(changes);
    }
}
