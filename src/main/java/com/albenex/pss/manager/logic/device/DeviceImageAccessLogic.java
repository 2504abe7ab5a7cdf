package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.util.Log;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to device images
 */
public class DeviceImageAccessLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    private static final int CLEANUP_INTERVAL_MINS = 3;
    private static final int FILE_LOCK_TIME_MINS = 5;

    /**
     * These two maps index the same parsed images by database ID and by UUID. Both are cleared
     * together when device images change in the database.
     */
    private final ConcurrentHashMap<Long, DeviceImageFile> imageIdToImage = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DeviceImageFile> imageUuidToImage = new ConcurrentHashMap<>();
    private LoadingCache<Long, LockedFileStoreFile> fileAccessCache;
    private ScheduledFuture<?> cleanupTask;
    private PssServerListener.ConfigChangeListener listener;

    /**
     * Allows replacement of image data in unit tests
     */
    public MockDeviceImageProvider unitTest_mockImageProvider;


    public interface MockDeviceImageProvider {
        public DeviceImageFile getImageFile(String imageId);
    }

    public static class CannotReadImageException extends Exception {
        private static final long serialVersionUID = 1L;

        public CannotReadImageException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public static class InvalidOffsetException extends Exception {

        private static final long serialVersionUID = 1L;
        public final long length;

        public InvalidOffsetException(long offset, long length) {
            super("offset " + offset + " out of range 0-" + (length - 1));
            this.length = length;
        }
    }

    public static class ImageNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public ImageNotFoundException(String message) {
            super(message);
        }
    }

    public static class RemoteImageException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public DeviceImageAccessLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        // Holds a file-store lock on each image file for at most five minutes after it is loaded,
        // and for at most 50 images at a time. The removal listener closes the file on expiry,
        // eviction or invalidation, which releases the lock.
        fileAccessCache = CacheBuilder.newBuilder()
            .maximumSize(50)
            .expireAfterWrite(Duration.ofMinutes(FILE_LOCK_TIME_MINS))
            .removalListener(new RemovalListener<Long, LockedFileStoreFile>() {
                @Override
                public void onRemoval(
                    RemovalNotification<Long, LockedFileStoreFile> notification) {
                    // when the file expires, close it
                    notification.getValue().close();
                }
            })
            .build(
                new CacheLoader<Long, LockedFileStoreFile>() {
                    @Override
                    public LockedFileStoreFile load(Long deviceImageId) throws Exception {
                        // A load failure is wrapped by the cache in an ExecutionException, and
                        // read turns that into CannotReadImageException.
                        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                            // look up the file data from the DB
                            DeviceImage deviceImage = ctxt.db.deviceImages.getById(deviceImageId);
                            if (deviceImage == null) {
                                throw new ImageNotFoundException(
                                    "Image DB ID " + deviceImageId + " not found in database");
                            }

                            if (deviceImage.getImageFile() == null) {
                                throw new ImageNotFoundException(
                                    "Image DB ID " + deviceImageId + " not downloaded from CVM yet");
                            }
                            return logic.fileStorageLogic().getLockedStoreFile(deviceImage.getImageFile(), false);
                        }
                    }
                });

        // The cleanup task reschedules itself each time it runs, so cleanupTask always refers to
        // the most recently scheduled run.
        cleanupTask = logic.scheduleLongTask(this::cleanCacheEntries, CLEANUP_INTERVAL_MINS, TimeUnit.MINUTES);

        logic.addServerListener(listener = new PssServerListener.ConfigChangeListener() {
            @Override
            public void configurationChanged(ConfigChangeInfo changes) {
                // when an image entry touched in the DB clear the cache
                if (changes.deviceImagesUpdated) {
                    imageIdToImage.clear();
                    imageUuidToImage.clear();
                }
            }
        });

    }

    public void shutdown() {
        if (cleanupTask != null) {
            cleanupTask.cancel(false);
        }

        // Invalidating all entries fires the removal listener, so every cached locked file is
        // closed on shutdown.
        fileAccessCache.invalidateAll();
        logic.removeServerListener(listener);
    }

    private void cleanCacheEntries() {
        if (logic.isShuttingDown()) {
            return;
        }

        // Cache expiry is otherwise processed only when the cache is accessed. Cleaning up here
        // releases file locks even when no reads are happening.
        fileAccessCache.cleanUp();

        // re-schedule
        cleanupTask = logic.scheduleLongTask(this::cleanCacheEntries, CLEANUP_INTERVAL_MINS, TimeUnit.MINUTES);
    }

    /**
     * Obtains a DeviceImageFile for the given image ID
     *
     * @param imageId cached image
     * @return device image
     * @throws ImageNotFoundException  if it can't be found in the database at all
     * @throws RemoteImageException    if it needs to be fetched from a CVM
     * @throws CannotReadImageException if it could not be read
     * @throws InvalidImageException    if the image was corrupt or not compatible
     */
    public DeviceImageFile getDeviceImageFile(long imageId)
        throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException {

        // look for it in the cache
        DeviceImageFile dif = imageIdToImage.get(imageId);

        // Two threads that miss at the same time may both parse the image. putIfAbsent keeps the
        // first entry in the ID map, while the UUID map takes the last one.
        if (dif == null) {
            // not found in cache, look up the image in the DB
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                dif = getDeviceImageFile(ctxt.db.deviceImages.getById(imageId));
                // put in the cache
                imageIdToImage.putIfAbsent(imageId, dif);
                imageUuidToImage.put(dif.getId(), dif);
            }
        }

        return dif;
    }

    /**
     * Obtains a DeviceImageFile for the given image ID
     *
     * @param imageUuid UUID of the image
     * @return device image
     * @throws ImageNotFoundException  if it can't be found in the database at all
     * @throws RemoteImageException    if it needs to be fetched from a CVM
     * @throws CannotReadImageException if it could not be read
     * @throws InvalidImageException    if the image was corrupt or not compatible
     */
    public DeviceImageFile getDeviceImageFile(String imageUuid)
        throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException {

        DeviceImageFile dif = imageUuidToImage.get(imageUuid);

        if (dif == null) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                dif = getDeviceImageFile(ctxt.db.deviceImages.getByImageId(imageUuid, false));
                imageIdToImage.putIfAbsent(dif.getDatabaseId(), dif);
                imageUuidToImage.put(imageUuid, dif);
            }
        }

        return dif;
    }


    /**
     * Finds the named sub-image of an image
     *
     * @param imageId     image id
     * @param subimgId    sub-image id
     * @param tag         tag
     * @param offset      offset
     * @return sub-image exists and can be read
     * @throws ImageNotFoundException  image cannot be found in DB
     * @throws RemoteImageException    if it could not be fetched from CVM yet
     * @throws CannotReadImageException if the image could not be read
     * @throws InvalidImageException if the image was corrupt or not compatible
     * @throws FileStoreLockException if the device image was in use already by another process
     * @throws InvalidOffsetException if the offset is outside the image size
     */
    public LockedFileStoreFileSlice read(String imageId, String subimgId, String tag, Long offset)
        throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException, FileStoreLockException, InvalidOffsetException {

        // find the image model
        DeviceImageFile dif = getDeviceImageFile(imageId);

        // find the sub-image file
        DeviceImageFile.DeviceImageFileSlice slice = dif.getFile(subimgId, tag);

        // A null slice is passed on unchanged so that the single-argument read raises
        // ImageNotFoundException. A null offset means the whole slice is read. Valid offsets run
        // from 0 to length minus 1.
        if (slice != null && offset != null) {
            if (offset < 0 || offset >= slice.length) {
                throw new InvalidOffsetException(offset, slice.length);
            }
            slice = slice.slice(offset);
        }

        return read(slice);
    }

    /**
     * atttempts to read the given image data off disk, using the cache to avoid doing so
     *
     * @param slice what slice of an image we are asking for
     * @return a slice
     * @throws ImageNotFoundException If the image could not be found
     * @throws FileStoreLockException If the image could not be locked
     * @throws CannotReadImageException If access failed
     */
    public LockedFileStoreFileSlice read(DeviceImageFile.DeviceImageFileSlice slice)
        throws ImageNotFoundException, FileStoreLockException, CannotReadImageException {
        if (slice == null) {
            throw new ImageNotFoundException("Attempt to read null image");
        }

        DeviceImageFile dif = slice.image;
        long dbId = dif.getDatabaseId();

        // A database ID of 0 marks an image that has not been matched to a database row yet. It is
        // resolved once and then stored on the image.
        if (dbId == 0) {
            // not looked up in the DB yet
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                DeviceImage deviceImage = ctxt.db.deviceImages.getByImageId(dif.getId(), false);
                if (deviceImage == null) {
                    throw new ImageNotFoundException("Image ID " + dif.getId() + " not found in database");
                }
                dbId = deviceImage.getId();
                dif.setDatabaseId(dbId);
            }
        }

        try {
            //Get the locked device image file, lock will last unless closed or evicted from the cache.
            LockedFileStoreFile fslf = fileAccessCache.get(dbId);


            //Now return our slice
            return slice.realise(fslf);

        }
        catch (ExecutionException e) {
            throw new CannotReadImageException("Cannot access device image", e);
        }
    }

    /**
     * Obtains a DeviceImageFile for the given image ID
     *
     * @param img device image
     * @return dif device image file
     * @throws ImageNotFoundException   if it can't be found in the database at all
     * @throws RemoteImageException     if it needs to be fetched from a CVM
     * @throws CannotReadImageException if it could not be read
     * @throws InvalidImageException    if the image was corrupt or not compatible
     */
    private DeviceImageFile getDeviceImageFile(DeviceImage img)
        throws ImageNotFoundException, RemoteImageException, CannotReadImageException, InvalidImageException {


        if (img == null) {
            throw new ImageNotFoundException("");
        }

        // An image with no file yet triggers a fetch from the CVM, and the caller is told to retry
        // later through RemoteImageException.
        if (img.getImageFile() == null) {
            logic.deviceLogic().images().initiateFetchFromCvm(img);
            throw new RemoteImageException();
        }

        DeviceImageFile dif;

        //Check to see if we are receiving a mock provided image (for unit tests)
        if (unitTest_mockImageProvider != null) {
            // The mock provider bypasses the file store completely, and its result is returned
            // without a database ID being set.
            return unitTest_mockImageProvider.getImageFile(img.getImageId());
        }

        // Here the file is locked only while it is being parsed, and is closed when this block
        // exits, separately from the long-lived locks held in fileAccessCache.
        try (LockedFileStoreFile file = logic.getLockedFileStoreFile(img.getImageFile())) {

            // otherwise parse it from disk
            try {
                dif = DeviceImageFile.create(file, img.getName(), img.getImageType());
                dif.setDatabaseId(img.getId());
            }
            catch (IOException e) {
                LOG.error(e, "Error reading device image file %s", file);
                throw new CannotReadImageException("Error reading device image file " + file, e);
            }
            catch (Exception e) {
                // might be runtime
                LOG.error(e, "Error parsing device image file %s", file);
                throw new InvalidImageException("Error parsing device image file " + file, e);
            }
        }
        catch (FileStoreLockException e) {
            LOG.error(e, "Error reading device image file - couldn't acquire file lock");
            throw new CannotReadImageException("Error locking device image file ", e);
        }
        return dif;
    }

}
