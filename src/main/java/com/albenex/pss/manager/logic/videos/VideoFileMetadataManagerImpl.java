/*
 * Converts between stored video file records and the metadata used to replicate them.
 * importMetadata holds a per-device lock while it matches each incoming item to a record by URN
 * and picks an apply mode. It then creates or updates the record, possibly dropping local content
 * first, and saves the batch. Listeners are notified only after the lock is released. The two
 * export paths read through read-only repositories and skip files that are not replicatable. The
 * overlay format comes from a per-device-type setting, with a bundle default when the setting is
 * empty.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.logic.vds.VdsMetaDataUploadController;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class VideoFileMetadataManagerImpl implements VideoFileMetadataManager {
    private static final Log LOG = Log.makeLog();

    /**
     * NONE leaves the record alone and yields null in the import result. INCREMENTAL applies only
     * the shared field merges. FULL also creates the record or rebuilds its core fields, deletedBy
     * and source-video links before those merges.
     */
    enum MetadataApplyMode {
        NONE,
        FULL,
        INCREMENTAL
    }

    private final Logic logic;
    private final InitSettings initSettings;
    private final UiBundle.Accessor serverUiBundle;
    private final VideoFileUpdateNotifier videoFileUpdateNotifier;
    private final EntityRepositoryFactory entityRepositoryFactory;

    public VideoFileMetadataManagerImpl(Logic logic, VideoFileUpdateNotifier videoFileUpdateNotifier,
                                        EntityRepositoryFactory entityRepositoryFactory) {
        this.logic = logic;
        // Both objects are fetched from logic once here and reused on every later call.
        this.initSettings = logic.getInitSettings();
        this.serverUiBundle = logic.getServerBundle();
        this.videoFileUpdateNotifier = videoFileUpdateNotifier;
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    @Override
    public String getMetadataOverlayFormat(VideoFile videoFile) {
        // A file without parsed asset info has no device type to choose by, so the result is null.
        if (videoFile.getParsedAssetInfo() != null) {
            String result;

            switch (videoFile.getParsedAssetInfo().getDeviceType()) {
                // Each branch uses the configured format unless it is empty; for example, an empty
                // V700 setting falls back to the bundle's DefaultV700Overlay text.
                case V700 -> result = StringUtil.defaultIfEmpty(initSettings.getV700VttBurninFormat(), serverUiBundle.getString(UiBundle.Key.DefaultV700Overlay));
                case M500 -> result = StringUtil.defaultIfEmpty(initSettings.getM500VttBurninFormat(), serverUiBundle.getString(UiBundle.Key.DefaultM500Overlay));
                case M500E -> result = StringUtil.defaultIfEmpty(initSettings.getM500EVttBurninFormat(), serverUiBundle.getString(UiBundle.Key.DefaultM500EOverlay));
                case SVX -> result = StringUtil.defaultIfEmpty(initSettings.getSvxVttBurninFormat(), serverUiBundle.getString(UiBundle.Key.DefaultSvxOverlay));
                // Any other device type is logged as an error and gives null, the same result the
                // caller gets for a missing asset info.
                default -> {
                    LOG.error("Unknown device type '%s' for metadata overlay format", videoFile.getParsedAssetInfo().deviceType);
                    result = null;
                }
            }

            return result;
        }

        return null;
    }

    @Override
    public VideoFileMetadata getVideoFileMetadata(VideoFile videoFile, MetadataBuilder metadataBuilder) {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {
            // The file is reloaded by id through a read-only repository; if the reloaded file is
            // not replicatable, null is returned and no metadata is built.
            videoFile = repo.get(videoFile.getId());

            VideoFileMetadata metadata = null;

            if (videoFile.isReplicatable()) {
                metadata = new VideoFileMetadata(videoFile, metadataBuilder);
            }

            return metadata;
        }
    }

    @Override
    public List<VideoFile> importMetadata(Device device, List<VideoFileMetadata> fileMetadata, MetadataImportCache importCache,
            boolean autoImportNewFiles) {
        // updatedVideoFiles collects new or changed records for saving and notification, while
        // result has one positional entry per input item.
        List<VideoFile> updatedVideoFiles = new ArrayList<>();
        List<VideoFile> result = new ArrayList<>();

        // The lock object comes from logic's thread locker per device, so imports for the same
        // device run one at a time.
        synchronized (logic.threadLocker().getLockForDeviceVideoFiles(device)) {
            try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createOuter(VideoFileRepository.class, true)) {
                for (VideoFileMetadata metadata : fileMetadata) {
                    VideoFile matchingFile = videoFileRepo.getByUrn(metadata.getUrn());
                    boolean autoFetchFile = false;
                    boolean updated = false;

                    MetadataApplyMode updateMode;

                    // A matching record with file space is handled first. Content is replaced only
                    // when the record has no local content and the incoming metadata is complete.
                    if (matchingFile != null && matchingFile.getFileSpace() != null) {
                        // Found an existing file with downloaded file-space
                        if (matchingFile.isContentLocal()) {
                            // We have the content locally, so keep it
                            updateMode = MetadataApplyMode.NONE;
                        } else if (!metadata.isContentOkay()) {
                            // Incoming metadata has incomplete content, so don't replace the file we have
                            updateMode = MetadataApplyMode.NONE;
                        } else {
                            // We have no local footage, remote replica has full content we want to start using
                            try (HibernateContext.SuspendedHibernateContext context = HibernateContext.suspendEnclosingContext()) {
                                // The file-store work runs with the enclosing Hibernate context
                                // suspended.
                                try {
                                    // Content kept as a directory and content kept as a single
                                    // file are removed through different exclusive handles, each
                                    // closed right after deleteNow.
                                    if (matchingFile.isStoredAsDirectory()) {
                                        try (ExclusiveFileStoreDir dir = logic.getExclusiveFileStoreDir(matchingFile)) {
                                            dir.deleteNow();
                                        }
                                    } else {
                                        try (ExclusiveFileStoreFile f = logic.getExclusiveFileStoreFile(matchingFile)) {
                                            f.deleteNow();
                                        }
                                    }

                                    // Once the content is gone, its reserved device space is
                                    // released; INCREMENTAL here may still be raised to FULL by
                                    // the check below.
                                    logic.unreserveDeviceFileSpace(matchingFile);

                                    updateMode = MetadataApplyMode.INCREMENTAL;
                                } catch (FileStoreLockException x) {
                                    // If the file lock can't be taken, any matching download is
                                    // released, the error is kept in the import cache, and the
                                    // item is skipped with NONE.
                                    logic.getDownloadManager().getMothballer().releaseDownloadIfExists(matchingFile, "Download completed at site");

                                    importCache.addError(
                                            new VdsExportPostProcessingException(ExportFailReason.CANNOT_GET_FILE_LOCK,
                                                String.format("Ignoring metadata for video %s %s - download in progress?",
                                                        device, metadata.getUrn()), x));

                                    updateMode = MetadataApplyMode.NONE;
                                }
                            }

                            // The record is evicted and read again by URN, so later steps work on
                            // freshly loaded state after the content removal.
                            if (updateMode == MetadataApplyMode.INCREMENTAL) {
                                videoFileRepo.evict(matchingFile);
                                matchingFile = videoFileRepo.getByUrn(metadata.getUrn());
                            }
                        }
                    } else if (matchingFile != null && matchingFile.isContentOkay() && !metadata.isContentOkay()) {
                        // We have a full footage 'reference' and this metadata contains an incomplete reference, so don't overwrite
                        LOG.info("Received incomplete metadata for video %s/%s which is complete somewhere else, not updating",
                                matchingFile.getName(), matchingFile.getUrn());

                        // A complete record is never overwritten by incomplete metadata.
                        updateMode = MetadataApplyMode.NONE;
                    } else {
                        // This covers new URNs and records without file space, other than the
                        // complete-versus-incomplete case above.
                        updateMode = MetadataApplyMode.INCREMENTAL;
                    }

                    // Example: no matching record, or an incomplete record with complete incoming
                    // metadata, raises the mode to FULL; a complete record with complete metadata
                    // stays INCREMENTAL.
                    if (updateMode == MetadataApplyMode.INCREMENTAL && (matchingFile == null || (metadata.isContentOkay() && !matchingFile.isContentOkay()))) {
                        // Either we have no 'local' footage 'reference' or the 'local' reference is incomplete and incoming metadata has a complete one
                        updateMode = MetadataApplyMode.FULL;
                    }

                    if (updateMode == MetadataApplyMode.FULL) {

                        // Download location and deleting user are resolved through the import
                        // cache before either branch uses them.
                        AuditLocation downloadLocation = logic.importAuditLocation(metadata.getDownloadLocation(), Basestation.LOCAL, importCache);
                        AuditUser deletedBy = logic.importAuditUser(metadata.getDeletedBy(), importCache);

                        if (matchingFile == null) {
                            PssUserOrGroup operator = logic.importDeviceOperatorMetadata(metadata.getOperator(), importCache);
                            PssUserOrGroup owner = logic.importDeviceOperatorMetadata(metadata.getOwner(), importCache);

                            matchingFile = VideoFile.create(metadata, device, downloadLocation, operator, owner);

                            // A new record is fetched automatically only if its content is
                            // complete. An existing record updated in FULL mode is fetched
                            // whenever autoImportNewFiles is set.
                            autoFetchFile = autoImportNewFiles && metadata.isContentOkay();
                        } else {
                            matchingFile.updateFromMetadata(metadata, downloadLocation);

                            updated = true;
                            autoFetchFile = autoImportNewFiles;
                        }

                        // In FULL mode deletedBy is overwritten with the imported value on both
                        // new and existing records.
                        matchingFile.setDeletedBy(deletedBy);

                        // Null source URNs leave the current links untouched.
                        if (metadata.getSourceVideoUrns() != null) {
                            List<String> currentUrns = new ArrayList<>();

                            List<VideoFile> currentSourceVideoFiles = matchingFile.getSourceVideoFiles();

                            if (currentSourceVideoFiles != null) {
                                currentUrns = currentSourceVideoFiles.stream().map(VideoFile::getUrn).toList();
                            }

                            // The comparison is order-sensitive, so the same URNs in a different
                            // order also trigger a rebuild; URNs not found in the repository are
                            // dropped, so the new list can be shorter than the metadata's.
                            if (currentSourceVideoFiles == null || !metadata.getSourceVideoUrns().equals(currentUrns)) {
                                ArrayList<VideoFile> sourceVideoFiles = new ArrayList<>();

                                for (String urn : metadata.getSourceVideoUrns()) {
                                    VideoFile video = videoFileRepo.getByUrn(urn);

                                    if (video != null) {
                                        sourceVideoFiles.add(video);
                                    }
                                }

                                matchingFile.setSourceVideoFiles(sourceVideoFiles);
                            }
                        }
                    }

                    // Each merge below sets updated only when it actually changes the record.
                    if (updateMode == MetadataApplyMode.FULL || updateMode == MetadataApplyMode.INCREMENTAL) {
                        Basestation site = logic.importBasestationMetadata(metadata.getSite(), importCache);

                        // Site has no null check, unlike operator and device below, so a differing
                        // null result replaces the current site.
                        if (!ObjectUtil.areEqual(matchingFile.getSite(), site)) {
                            matchingFile.setSite(site);

                            updated = true;
                        }

                        PssUserOrGroup operator = logic.importDeviceOperatorMetadata(metadata.getOperator(), importCache);

                        if (operator != null && !ObjectUtil.areEqual(matchingFile.getOperator(), operator)) {
                            matchingFile.setOperator(operator);

                            updated = true;
                        }

                        // Transform is compared with != and a null incoming transform is ignored.
                        if (metadata.getTransform() != null && metadata.getTransform() != matchingFile.getTransform()) {
                            matchingFile.setTransform(metadata.getTransform());

                            updated = true;
                        }

                        // contentOkay is only ever raised to true here, never cleared.
                        if (metadata.isContentOkay() && !matchingFile.isContentOkay()) {
                            matchingFile.setContentOkay(true);

                            updated = true;
                        }

                        // The |= keeps updated true once any earlier step has set it.
                        updated |= matchingFile.updateProperties(convertCustomFieldMetadataMap(metadata.getCustomFieldsMap(), importCache));
                        updated |= matchingFile.updateDigests(metadata.getDigests());

                        Device updateDevice = VdsMetaDataUploadController.importDevice(logic, metadata.getDevice(), importCache);

                        if (updateDevice != null && !ObjectUtil.areEqual(updateDevice, matchingFile.getDevice())) {
                            matchingFile.setDevice(updateDevice);

                            updated = true;
                        }

                        // Both deletion timestamps are copied together when either differs, so
                        // incoming nulls can clear existing values.
                        if (!DateUtil.areEqual(matchingFile.getDeletionTimeStamp(), metadata.getDeletionTimeStamp()) ||
                                !DateUtil.areEqual(matchingFile.getDeletionRequestTimeStamp(), metadata.getDeletionRequestTimeStamp())) {

                            updated = true;

                            matchingFile.setDeletionTimeStamp(metadata.getDeletionTimeStamp());
                            matchingFile.setDeletionRequestTimeStamp(metadata.getDeletionRequestTimeStamp());
                        }

                        updated |= matchingFile.updateTrustedTimestamp(metadata.getTrustedTimestamps());
                    }

                    // New records are saved and always listed; existing ones are listed only when
                    // something changed.
                    if (matchingFile.isTransient()) {
                        updatedVideoFiles.add(matchingFile);

                        videoFileRepo.save(matchingFile);
                    } else if (updated) {
                        updatedVideoFiles.add(matchingFile);
                    }

                    // An auto-fetch failure is logged and does not stop the rest of the import.
                    if (autoFetchFile) {
                        try {
                            logic.findOrCreateVdsFootageExport(AuditSession.SYSTEM, matchingFile, false, null);
                        } catch (Exception e) {
                            LOG.error("Cannot auto-fetch footage %s: %s", matchingFile.getUrn(), e.getMessage());
                        }
                    }

                    // Multi-file records have their member files initialised as well.
                    if (matchingFile.isMultiFile()) {
                        videoFileRepo.initialise(matchingFile.getFiles());
                    }

                    // NONE gives null so positions in result line up with fileMetadata; the assert
                    // below checks the sizes match.
                    result.add(updateMode == MetadataApplyMode.NONE ? null : matchingFile);
                }

                // Every collected record is initialised before saveChanges.
                for (VideoFile videoFile : updatedVideoFiles) {
                    videoFileRepo.initialise(videoFile);
                }

                videoFileRepo.saveChanges();
            }
        }

        // Listeners are called only after the repository is closed and the device lock released,
        // so their code runs outside the lock.
        videoFileUpdateNotifier.notifyOfUpdated(updatedVideoFiles);

        // This check runs only when the JVM has assertions enabled.
        assert fileMetadata.size() == result.size();

        return result;
    }

    @Override
    public void processAllVideoMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor) {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {
            // The repository walks files from startVersionNumber; files that are not replicatable
            // are skipped and never reach the processor.
            repo.processAll(startVersionNumber, file -> {
                if (file.isReplicatable()) {
                    VideoFileMetadata metaData = new VideoFileMetadata(file, metadataBuilder);

                    processor.process(metaData);
                }
            });
        }
    }

    /**
     * Each metadata key is mapped to a media custom field through the import cache.
     * Collectors.toMap throws IllegalStateException if two keys map to the same field, and
     * NullPointerException on a null value.
     */
    private Map<CustomField, Variant> convertCustomFieldMetadataMap(Map<CustomFieldMetadata, Variant> customFieldMetadata,
            MetadataImportCache importCache) {
        return customFieldMetadata.entrySet().
                stream().
                collect(Collectors.toMap(e -> logic.customFieldsLogic().
                        importCustomFieldMetadata(e.getKey(), importCache, CustomFieldFamily.MEDIA),
                    Map.Entry::getValue));
    }
}
