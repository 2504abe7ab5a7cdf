/*
 * Imports the metadata package a site uploads for a site export, and copies any video footage
 * attached to it into the local file store. doPostUploadProcessing opens metadata.json in the
 * export's temp folder and streams it through importMetadataJson. That method sends each named
 * JSON array to a batching importer, which hands groups of entries to Logic. Video entries also
 * pass through importVideoFilesInSameRecording, where attached footage is reserved, copied and
 * then finalised by updateVideoFileAfterVdsImport. One MetadataImportCache is shared across all
 * sections of a run, and the version window it reads is kept in importedWindow until the import
 * completes.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileSpaceFileSize;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.RemoteVideoException;
import com.albenex.pss.manager.logic.videos.VideoFileMetadataManager;
import com.albenex.pss.manager.logic.videos.VideoFileUpdateNotifier;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.AttachedFilesMetadata;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.vds.DeviceChargeLogMetadataProcessor;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VdsSiteExportRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Range;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VdsMetaDataUploadController extends VdsExportController {

    private static final Log LOG = Log.makeLog();

    /**
     * Every batching importer flushes its pending list only once the list size is greater than
     * this limit. With 100, a full batch therefore holds 101 entries when it is handed to Logic.
     */
    private static final int MAX_IMPORT_BATCH_SIZE = 100;  // TODO check suitable size

    /**
     * Set by importMetadataJson only when the file has a "replicationVersionWindow" field.
     * doPostUploadProcessing reads it afterwards, and it is null when that field was never seen.
     */
    private Range<Long> importedWindow;

    //----------------------------------------------------------------------------------------------------------------
    // inner classes
    //----------------------------------------------------------------------------------------------------------------

    interface FileStoreNodeCopyHelper<T> {
        /**
         * copyDeviceFileUpload calls this first, and a lock failure here becomes
         * CANNOT_GET_FILE_LOCK. copy then fills the returned node; if copy throws, the node is
         * deleted and the device file space is unreserved.
         */
        T getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException;

        void copy(T node) throws Exception;
    }

    /**
     * Receives the number of bytes copied as size on disk. It runs inside the helper's copy, so an
     * exception thrown here also counts as a failed copy and triggers the same
     * delete-and-unreserve cleanup.
     */
    interface AfterCopyFunction {
        void accept(Long bytesCopied) throws Exception;
    }

    //----------------------------------------------------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------------------------------------------------

    public VdsMetaDataUploadController(VdsSiteExport export, Logic logic, VdsSiteExportManager exportManager) {
        super(export, logic, exportManager);
    }

    //----------------------------------------------------------------------------------------------------------------
    // behaviour
    //----------------------------------------------------------------------------------------------------------------

    private ExportRequest getExportRequest() {
        // Builds the request sent to the site client from the export's signature, profile type and
        // creator, and always marks it as a web request.
        ExportRequest exportRequest = new ExportRequest();
        exportRequest.setVaultExportSignature(export.getSignature());
        exportRequest.setDescription(export.getExportProfileType().name());
        exportRequest.setCreatedBy(export.getCreatedBy());
        exportRequest.setExportProfileType(export.getExportProfileType());
        exportRequest.setWebRequest(true);

        exportRequest.setClips(new ArrayList<>());
        // A clip is added only for a footage upload whose export names a video file. Every other
        // case sends an empty clip list.
        if (export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD) {
            if (export.getVideoFile() != null) {
                exportRequest
                        .getClips()
                        .add(new ExportRequest.ExportRequestClip(new VdsVideoFileShim(export.getVideoFile())));
            }
        }

        if (export.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD) {
            // For incremental metadata uploads, the request carries the start of the site's last
            // recorded version window. The site can then limit its upload to later changes;
            // non-incremental uploads leave the start unset.
            if (export.isIncremental()) {
                Long metadataVersionWindowStart = logic.getVdsSiteMetadataVersionWindowStart(export.getSite());
                exportRequest.setMetadataVersionWindowStart(metadataVersionWindowStart);
            }
        }

        return exportRequest;
    }

    @Override
    protected VdsClientEventResponse submitVdsClientRequest(VdsClientSession sess) {
        ExportRequest exportRequest = getExportRequest();
        return sess.requestClientExport(exportRequest, 5000L);
    }

    @Override
    protected boolean supportsOfflineCreation() {
        return true;
    }

    @Override
    protected boolean shouldWaitForSiteUpload() {
        return true;
    }

    @Override
    protected File getUploadFolder() throws VdsResponseException {
        try {
            // The temp dir doubles as the upload folder. An IOException while creating it is
            // reported to the site as an ERR response rather than passed on as an IOException.
            return getExportTempDir();
        } catch (IOException iox) {
            throw new VdsResponseException(VdsResponse.error(VdsExportHandler.VdsResponseCode.ERR,
                    "Cannot create upload directory"));
        }
    }

    @Override
    public void cleanUpIncompletePostUploadProcessing() {
        // Undoes a footage copy left half-finished by earlier post-processing. Exports without a
        // video file have nothing in the store to remove.
        VideoFile vf = export.getVideoFile();
        if (vf == null) {
            return;  // nothing to do
        }

        String signature = export.getSignature();
        String siteExportSignature = export.getSiteExportSignature();
        String siteIdentifier = export.getSite().getIdentifier();

        // Once content_local is set, updateVideoFileAfterVdsImport has already run for this file.
        // Deleting it then would discard footage that finished importing.
        if (vf.isContentLocal()) {
            // file was fully uploaded, does not make sense to delete
            LOG.info("Skip cleanup of imported upload file %s (%s) from site %s (already marked content_local)",
                    signature, siteExportSignature, siteIdentifier);
            return;
        }

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // The export holds a detached entity, so the video file is loaded again in this
            // context before the delete. The commit follows only when the delete succeeds; both
            // expected failures are logged and swallowed so cleanup never fails the caller.
            VideoFile videoFile = ctxt.db.videoFiles.get(vf);
            deleteAndUnreserve(videoFile, signature, siteExportSignature, siteIdentifier);
            ctxt.commit();
        } catch (RemoteVideoException e) {
            // the file has probably already been deleted
            LOG.info("Failed to delete and unreserve partially imported upload file %s (%s) from site %s " +
                            "(already deleted?)", signature, siteExportSignature, siteIdentifier);
        } catch (FileStoreLockException e) {
            LOG.info("Failed to delete and unreserve partially imported upload file %s (%s) from site %s",
                    signature, siteExportSignature, siteIdentifier);
        }
    }

    private void deleteAndUnreserve(VideoFile videoFile,
                                    String signature,
                                    String siteExportSignature,
                                    String siteIdentifier)
            throws FileStoreLockException, RemoteVideoException {
        // Directory-stored (multi-file) videos need an exclusive dir handle and single-file videos
        // an exclusive file handle. Both are acquired with try-with-resources, which releases the
        // lock before the reservation is dropped.
        if (videoFile.isStoredAsDirectory()) {
            try (ExclusiveFileStoreDir downloadingDir = logic.getExclusiveFileStoreDir(videoFile)) {
                LOG.info("Deleting and unreserving partially imported upload multipart file " +
                         "%s (%s) from site %s", signature, siteExportSignature, siteIdentifier);
                downloadingDir.deleteNow();
            }
        } else {
            try (ExclusiveFileStoreFile downloadingFile = logic.getExclusiveFileStoreFile(videoFile)) {
                LOG.info("Deleting and unreserving partially imported upload file %s (%s) from site %s",
                        signature, siteExportSignature, siteIdentifier);
                downloadingFile.deleteNow();
            }
        }
        // Releases the space reserved for the device file. This runs only after deleteNow returned
        // without throwing.
        logic.unreserveDeviceFileSpace(videoFile);
    }

    @Override
    protected void doPostUploadProcessing() throws InterruptedException, VdsExportPostProcessingException {
        // The 20000 ms sleep happens only when the init settings enable simulated metadata upload
        // delay.
        if (logic.getInitSettings().simulatedMetadataUploadDelayEnabled()) {
            Thread.sleep(20000);
        }

        final File tempDir;

        try {
            tempDir = getUploadFolder();
        } catch (VdsResponseException e) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO, e.getMessage(), e);
        }
        // The site is expected to place its metadata in a file named metadata.json at the top of
        // the upload folder.
        File metaDataFile = new File(tempDir, "metadata.json");
        try (JsonReader reader = new JsonReader(IoUtil.utf8BufferedReader(metaDataFile))) {
            importMetadataJson(reader, export.getSite());

            // only if importing succeeds, record the site metadata version window
            if (importedWindow != null) {
                // A file without a version window still imports, but then no window is recorded,
                // no vault notification is sent and no METADATA_UPLOADED audit entry is written.
                logic.recordVdsSiteMetadataVersionWindowAfterImport(export.getSite(), importedWindow);
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                logic.auditLogic().logAudit(
                        new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM),
                        AuditTemplateType.METADATA_UPLOADED,                        // audit what was imported:
                        safeGetSiteName(),                                          // site
                        importedWindow);                                            // metadata version window start/end
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get the more specific PP_MISSING_FILE reason.
            throw new VdsExportPostProcessingException(ExportFailReason.PP_MISSING_FILE,
                    "Could not find file " + metaDataFile, e);
        } catch (IOException e) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO, "Error importing file: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the next property name and fails the import with an IOException unless it matches
     * exactly. This is how fixed field order is enforced.
     */
    private void expectName(JsonReader reader, String expectedName) throws IOException {
        String name = reader.nextName();
        if (!name.equals(expectedName)) {
            throw new IOException("Expected '" + expectedName + "' field in JSON, got '" + name + "'");
        }
    }

    void importMetadataJson(JsonReader reader, VdsSiteAccount vdsSiteAccount)
            throws IOException, VdsExportPostProcessingException {
        // The header is strict: "version" and then "requiredVersion" must be the first two fields,
        // in that order, and both must be integers. Only the required version is checked against
        // what this code understands.
        reader.beginObject();
        expectName(reader, "version");
        int formatVersion = reader.nextInt();
        expectName(reader, "requiredVersion");
        int minSupportedFormatVersion = reader.nextInt();

        LOG.info("Importing metadata file %s (%s) from site %s; version = %d, minVersion = %d, ourVersion = %d",
                export.getSignature(), export.getSiteExportSignature(), export.getSite().getIdentifier(), formatVersion,
                minSupportedFormatVersion, 1);

        // This code understands format version 1. A file whose requiredVersion is 2 is rejected
        // here before anything is imported, while a file with version 3 and requiredVersion 1 is
        // accepted.
        if (1 < minSupportedFormatVersion) {
            throw new IOException("Cannot import this file; file format requires version " +
                    minSupportedFormatVersion + "; vault only understands version 1");
        }

        // A single cache is shared by every section. Devices configured while importing videos are
        // reused by later sections, and errors reported by Logic accumulate in it instead of
        // stopping the parse.
        MetadataImportCache importCache = new MetadataImportCache();

        Gson gson = MetadataGsonBuilder.createRefGson();
        int videoFiles = 0;
        int incidents = 0;
        int logEntries = 0;
        int geoLocations = 0;
        int pairingProfiles = 0;
        int officerPreferences = 0;
        // Sections may come in any order and may repeat, since counts are added rather than
        // assigned. Unknown names have their whole value skipped, and the loop ends at the first
        // token that is not a property name.
        while (reader.peek() == JsonToken.NAME) {
            String name = reader.nextName();
            try {
                switch (name) {
                    case "videoFiles":                              // array of VideoFileMetadata
                        videoFiles += importVideoFileMetaDataJson(reader, gson, importCache);
                        break;
                    case "incidents":                               // array of IncidentMetadata
                        incidents += importIncidentMetaDataJson(reader, gson, importCache, vdsSiteAccount);
                        break;
                    case "logEntries":                              // array of AuditEntryMetadata
                        logEntries += importIncidentLogEntryJson(reader, gson, importCache);
                        break;
                    case "geoLocationEntries":                      // array of GeoFixEntryMetadata
                        geoLocations += importGeoLocationEntryJson(reader, gson, importCache);
                        break;
                    case "replicationVersionWindow":                // the version Range<Long> of this upload
                        // Deserialised straight into a Range<Long> through a TypeToken, because
                        // the generic type would otherwise be erased. A repeated field overwrites
                        // the earlier value.
                        importedWindow = gson.fromJson(reader, new TypeToken<Range<Long>>() {
                        }.getType());
                        break;
                    case "chargeEntries":
                        // Charge entries have no counter of their own, so they are added to the
                        // log entry count shown in the summary line.
                        logEntries += importChargeLogEntryJson(reader, gson, importCache);
                        break;
                    case "pairingProfiles":                         // array of UserPairingProfileMetadata
                        pairingProfiles += importUserPairingProfileEntryJson(reader, gson, importCache);
                        break;
                    case "officerPreferences":                      // array of OfficerPreferencesMetadata
                        officerPreferences += importOfficerPreferencesEntryJson(reader, gson, importCache);
                        break;
                    default:
                        reader.skipValue();
                }
            } catch (VdsExportPostProcessingException t) {
                throw t;
            } catch (Throwable t) {
                throw new IOException("Error importing metadata " + name + ": " + t.getMessage(), t);
            }
        }
        LOG.info("Importing metadata file %s (%s) from site %s: rvn %s, " +
                        "%s videos, %s incidents, %s log entries, %s geo locations %s pairing profiles %s officer preferences %s errors",
                export.getSignature(), export.getSiteExportSignature(), export.getSite().getIdentifier(),
                importedWindow, videoFiles,
                incidents, logEntries, geoLocations, pairingProfiles, officerPreferences, importCache.getErrorCount());

        // Per-entry errors collected by Logic do not interrupt parsing, so every section is still
        // read and imported. Only after that does the first recorded error abort the run, and in
        // that case importedWindow is never recorded.
        if (importCache.getFirstError() != null) {
            // stop processing if we found any errors!
            throw importCache.getFirstError();
        }

        // Reached only when no error was collected. The reader must be positioned on the closing
        // brace here, which the loop's exit on a non-name token ensures.
        reader.endObject();
    }

    /**
     * Streams an array of audit entries and imports them in batches. Only entries accepted by the
     * charge-log processor are imported or counted.
     */
    private int importIncidentLogEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;
        reader.beginArray();
        ArrayList<AuditEntryMetadata> pendingImportAuditEntries = new ArrayList<>();

        DeviceChargeLogMetadataProcessor filter = new DeviceChargeLogMetadataProcessor();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            // AuditEntryMetadata -> metadata
            AuditEntryMetadata metadata = gson.fromJson(reader, AuditEntryMetadata.class);

            // Rejected entries are read fully from the stream but dropped, so they never appear in
            // the returned count.
            if (!filter.filter(metadata)) {
                continue;
            }

            count++;
            pendingImportAuditEntries.add(metadata);
            // After the 101st accepted entry is added, the batch is imported and cleared. For
            // example, 250 accepted entries are imported as 101, 101 and then 48 by the final
            // flush.
            if (pendingImportAuditEntries.size() > MAX_IMPORT_BATCH_SIZE) {
                logic.importAuditEntryMetadata(pendingImportAuditEntries, importCache);
                pendingImportAuditEntries.clear();
            }
        }
        // Flushes whatever remains when the array ends, so the last partial batch is not lost. An
        // empty array makes no Logic call.
        if (!pendingImportAuditEntries.isEmpty()) {
            logic.importAuditEntryMetadata(pendingImportAuditEntries, importCache);
        }
        reader.endArray();
        return count;
    }

    /**
     * Same batching scheme as the audit entries but with no filter: every geo fix object in the
     * array is imported and counted.
     */
    private int importGeoLocationEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;

        reader.beginArray();
        ArrayList<GeoFixEntryMetadata> pendingImports = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            // GeoFixEntryMetadata -> metadata
            GeoFixEntryMetadata metadata = gson.fromJson(reader, GeoFixEntryMetadata.class);
            pendingImports.add(metadata);
            count++;
            if (pendingImports.size() > MAX_IMPORT_BATCH_SIZE) {
                logic.importGeoLocationEntryMetadata(pendingImports, importCache);
                pendingImports.clear();
            }
        }
        if (!pendingImports.isEmpty()) {
            logic.importGeoLocationEntryMetadata(pendingImports, importCache);
        }
        reader.endArray();
        return count;
    }

    /**
     * Streams incident metadata in batches of up to 101. Each batch is passed to Logic together
     * with the site account and the current auto-fetch mode.
     */
    private int importIncidentMetaDataJson(JsonReader reader,
                                           Gson gson,
                                           MetadataImportCache importCache,
                                           VdsSiteAccount vdsSiteAccount) throws IOException {
        int count = 0;
        reader.beginArray();
        ArrayList<IncidentMetadata> pendingImportIncidents = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            IncidentMetadata incidentMetadata = gson.fromJson(reader, IncidentMetadata.class);
            pendingImportIncidents.add(incidentMetadata);

            count++;
            if (pendingImportIncidents.size() > MAX_IMPORT_BATCH_SIZE) {
                // The auto-fetch mode is computed again for every batch, so it reflects the site
                // and settings at the moment that batch is imported.
                logic.importIncidentMetadata(pendingImportIncidents,
                        importCache,
                        getAutoFetchMode(),
                        vdsSiteAccount);
                pendingImportIncidents.clear();
            }
        }

        if (!pendingImportIncidents.isEmpty()) {
            logic.importIncidentMetadata(pendingImportIncidents,
                    importCache,
                    getAutoFetchMode(),
                    vdsSiteAccount);
        }

        reader.endArray();
        return count;
    }

    /**
     * Groups consecutive video entries so that every batch belongs to one device and one
     * recording. The flush happens before the new entry is added, because the incoming entry is
     * what shows that the group is ending.
     */
    private int importVideoFileMetaDataJson(JsonReader reader,
                                            Gson gson,
                                            MetadataImportCache importCache) throws IOException, VdsExportPostProcessingException {
        int count = 0;

        reader.beginArray();
        ArrayList<VideoFileMetadata> pendingImportVideoFiles = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            VideoFileMetadata videoFileMetadata = gson.fromJson(reader, VideoFileMetadata.class);

            if (!pendingImportVideoFiles.isEmpty()) {
                // before processing, make sure that the videos in the queue are all in the same recording
                VideoFileMetadata pendingMetadata = pendingImportVideoFiles.get(0);
                // A batch is flushed when it already holds more than 100 entries, when the device
                // object differs by reference, or when the recording UUID differs (two null UUIDs
                // count as equal). Interleaved recordings A, B, A therefore produce three separate
                // batches.
                if ((pendingImportVideoFiles.size() > MAX_IMPORT_BATCH_SIZE
                        || pendingMetadata.getDevice() != videoFileMetadata.getDevice()
                        || !ObjectUtil.areEqual(
                        pendingMetadata.getRecordingUuid(),
                        videoFileMetadata.getRecordingUuid()))) {

                    importVideoFilesInSameRecording(pendingImportVideoFiles, importCache);
                    pendingImportVideoFiles.clear();
                }
            }

            // The entry that triggered a flush becomes the first member of the next batch.
            pendingImportVideoFiles.add(videoFileMetadata);
            count++;
        }

        if (!pendingImportVideoFiles.isEmpty()) {
            importVideoFilesInSameRecording(pendingImportVideoFiles, importCache);
        }

        reader.endArray();
        return count;
    }

    // all video files passed here should be in the same recording
    private void importVideoFilesInSameRecording(ArrayList<VideoFileMetadata> videoFiles, MetadataImportCache importCache) throws
            VdsExportPostProcessingException {
        // The device is resolved from the first entry only. This is correct because
        // importVideoFileMetaDataJson never mixes devices within one batch.
        VideoFileMetadata firstFile = videoFiles.get(0);
        Device device = importDevice(logic, firstFile.getDevice(), importCache);

        VideoFileMetadataManager videoFileMetadataManager = logic.dependencyResolver().getInstanceOf(VideoFileMetadataManager.class);
        List<VideoFile> importedVideoFiles = videoFileMetadataManager.importMetadata(device,
                videoFiles,
                importCache,
                getAutoFetchMode().fetchAllFootage());

        boolean importedVideo = false;

        // imported video files are returned in the same order as the metadata list
        for (int i = 0; i < videoFiles.size(); i++) {
            // Relies on the manager returning a list of the same length, with position i matching
            // input entry i. A null means the entry was not taken in.
            VideoFile videoFile = importedVideoFiles.get(i);

            if (videoFile == null) {
                // file is not interesting
                continue;
            }

            // Footage is copied only for entries that declare attached files. Metadata-only
            // entries are just passed on to the recording export logic below.
            if (videoFiles.get(i).getAttachedFootageMetadata() != null) {
                importVideoFootage(videoFiles.get(i), videoFile);
                importedVideo = true;
            }

            // ensure reservation checking etc is done
            logic.recordingExportLogic().updateVideoFile(videoFile);
        }

        // if this is supposed to be an "upload footage, meta data" export, then verify that we got the footage
        if (export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD) {
            // The check is made per batch. Under FOOTAGE_UPLOAD, any recording batch without
            // attached footage fails post-processing with PP_MISSING_FILE.
            if (!importedVideo) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_MISSING_FILE,
                        "Video footage not received");
            }
        }
    }

    private Settings.AutoFetchFootageMode getAutoFetchMode() {
        // only meta-data uploads from a known site may auto-fetch footage
        if (export.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD && export.getSite() != null) {
            // Combines the site's own policy with the global VDS auto-fetch setting. The result
            // decides both whether video imports fetch all footage and how incidents are imported.
            return export.getSite().computeAutoFetchFootageMode(logic.getSettings().getVdsAutoFetchFootage());
        }
        // Footage uploads and exports without a site never auto-fetch.
        return Settings.AutoFetchFootageMode.NONE;
    }

    private void importVideoFootage(VideoFileMetadata metadata, VideoFile videoFile)
            throws VdsExportPostProcessingException {
        // copy file(s) from temp directory -> video file store space

        final File uploadFolder;
        try {
            // The attached files sit in the same upload folder that metadata.json was read from.
            uploadFolder = getUploadFolder();
        } catch (VdsResponseException e) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                    "Cannot get upload folder: " + e.getMessage(), e);
        }

        AttachedFilesMetadata attachedFilesMetadata = metadata.getAttachedFootageMetadata();
        String deviceFileName = metadata.getFilename();

        // An original file is optional. When its attachment name is present, the original is
        // imported before the footage itself.
        String originalFileNameInExport = attachedFilesMetadata.getAttachedOriginalFileName();

        if (originalFileNameInExport != null) {
            String originalFileName = attachedFilesMetadata.getOriginalFileName();
            assert originalFileName != null;
            OriginalFile originalFile;
            boolean originalNeedsImporting = true;
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The OriginalFile shares its id with the video file. A missing record is created
                // and saved before the copy, and a record whose content is already okay is not
                // copied again.
                originalFile = ctxt.db.originalFiles.get(videoFile.getId());
                if (originalFile == null) {
                    originalFile = new OriginalFile(videoFile, originalFileName, videoFile.getDevice());
                    ctxt.db.originalFiles.save(originalFile);
                } else if (originalFile.isContentOkay()) {
                    originalNeedsImporting = false; // already imported!
                }
                ctxt.commit();
            }

            if (originalNeedsImporting) {
                // Only the id is captured for the callback. The callback reloads the record in a
                // fresh context, because the instance above belongs to a context that has already
                // closed.
                long originalId = originalFile.getId();
                // import the original file
                importUploadedFile(uploadFolder, "original", originalFileNameInExport, null, originalFile, deviceFileName, null, bytesCopied -> {
                    // record that we have received the original file so that we do not re-fetch it
                    try (PssHibernateThreadContext ctxt = logic.getContext()) {
                        OriginalFile of = ctxt.db.originalFiles.get(originalId);
                        of.setContentOkay(true);
                        ctxt.commit();
                    }
                });
            }

        }

        // For multi-file footage, this name is not used to find files; importUploadedFile reads
        // the upload names from the asset map instead.
        String fileNameInExport = attachedFilesMetadata.getAttachedFootageFileName();

        // Unlike the original, footage is reserved with the video's start timestamp as the minimum
        // age. After the copy, the callback records live stats, finalises the video file and
        // writes a FOOTAGE_UPLOADED audit entry.
        importUploadedFile(
                uploadFolder,
                "footage",
                fileNameInExport,
                attachedFilesMetadata.getTmpFileNameToAssetFileMap(),
                videoFile,
                deviceFileName,
                videoFile.getStartTimeStamp(),
                bytesCopied -> {
                    logic.getLiveStatsTracker().trackFootageBytesWritten(bytesCopied);

                    // The asset metadata taken from the map becomes the video's new AssetFile set.
                    // A single-file video supplies no map, which leaves this list empty.
                    ArrayList<AssetFileMetadata> multifileAssets = new ArrayList<>();
                    if (attachedFilesMetadata.getTmpFileNameToAssetFileMap() != null) {
                        multifileAssets.addAll(attachedFilesMetadata.getTmpFileNameToAssetFileMap().values());
                    }

                    // Runs while the exclusive node is still held inside copy, so a failure here
                    // deletes the copied footage and releases its reservation.
                    updateVideoFileAfterVdsImport(videoFile, getSiteAccount(), bytesCopied, multifileAssets);

                    // audit that we finished importing the file
                    logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM)
                                    .withAffectedVideo(videoFile)
                                    .withLocation(getSiteAuditLocation()),
                            AuditTemplateType.FOOTAGE_UPLOADED,
                            videoFile.getUrn(),
                            safeGetSiteName());
                });
    }

    private void importUploadedFile(
            File uploadFolder,
            String attachmentType,
            String filename,
            Map<String, AssetFileMetadata> tmpFileNameToAssetFileNameMap,
            DeviceFile deviceFile,
            String deviceFileName,
            Date minAge,
            AfterCopyFunction afterCopy)
            throws VdsExportPostProcessingException {
        // check how big the total file is first
        long fileSize;
        // The total size is measured before anything is reserved. Multi-file uploads sum every
        // uploaded part named in the map's keys, and any missing part fails the import with
        // PP_MISSING_FILE.
        if (deviceFile.isStoredAsDirectory()) {
            assert tmpFileNameToAssetFileNameMap != null : "tmpFileNameToAssetFileNameMap must not be null if deviceFile is stored as directory";
            fileSize = 0;
            for (String uploadName : tmpFileNameToAssetFileNameMap.keySet()) {
                File filePath = resolveUploadedFile(uploadFolder, attachmentType, uploadName);

                if (!filePath.exists()) {
                    throw new VdsExportPostProcessingException(ExportFailReason.PP_MISSING_FILE,
                            String.format("Attached %s file '%s' is missing",
                                    attachmentType, filePath));
                }
                // Uses the length of the file as it sits in the upload folder. The reservation is
                // based on this size, not on the size later used on disk.
                fileSize += filePath.length();
            }
        } else {
            File filePath = resolveUploadedFile(uploadFolder, attachmentType, filename);
            if (!filePath.exists()) {
                throw new VdsExportPostProcessingException(ExportFailReason.PP_MISSING_FILE,
                        String.format("Attached %s file '%s' is missing",
                                attachmentType, filePath));
            }
            fileSize = filePath.length();
        }

        try {
            // The reserved device file returned here replaces the parameter, and every later step
            // uses it. Each of the three reservation failures is mapped to its own fail reason.
            deviceFile = logic.reserveSpaceForDeviceFile(deviceFile, fileSize, minAge);
        } catch (FilesystemFull filesystemFull) {
            // insufficient space
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_FILESPACE_FULL,
                    String.format("Cannot import video %s '%s': file system is full",
                            attachmentType,
                            deviceFileName));
        } catch (FileStoreUnavailableException e) {
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_FILESPACE_BROKEN,
                    String.format("Cannot import video %s '%s': file system is broken",
                            attachmentType,
                            deviceFileName));
        } catch (FileDeletedException e) {
            // something deleted the file out from under us
            throw new VdsExportPostProcessingException(
                    ExportFailReason.PP_IO,
                    String.format("Cannot import video %s '%s': file was expunged during import",
                            attachmentType,
                            deviceFileName));
        }

        // copy the uploaded file(s) into the file store
        if (deviceFile.isStoredAsDirectory()) {
            // For directory storage, each uploaded part is copied into the exclusive dir under its
            // asset name rather than its upload name.
            copyDeviceFileUpload(deviceFile, attachmentType, deviceFileName, new FileStoreNodeCopyHelper<ExclusiveFileStoreDir>() {
                @Override
                public ExclusiveFileStoreDir getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException {
                    return logic.getExclusiveFileStoreDir(deviceFile);
                }

                @Override
                public void copy(ExclusiveFileStoreDir downloadingDir) throws Exception {
                    long totalBytesCopied = 0;
                    for (Map.Entry<String, AssetFileMetadata> entry : tmpFileNameToAssetFileNameMap.entrySet()) {
                        // entry.getKey() --> uploaded file name,  entry.getValue() --> asset file that should be used in the device file
                        // insert them into the new exclusive file dir using the correct name
                        String assetName = entry.getValue().getName();
                        long assetExpectedSize = entry.getValue().getSize();
                        // For example, an upload part named by a temp name is stored as a file
                        // named after its AssetFileMetadata entry.
                        ExclusiveFileStoreFile f = downloadingDir.file(assetName);
                        File filePath = resolveUploadedFile(uploadFolder, attachmentType, entry.getKey());
                        FileSpaceFileSize assetFileSpaceFileSize = f.copyFrom(filePath);
                        // Two sizes come back from the copy. Size on disk is summed for the
                        // reservation and stats, while the logical size is checked against the
                        // size the metadata declares.
                        totalBytesCopied += assetFileSpaceFileSize.getSizeOnDisk();
                        long actualLength = assetFileSpaceFileSize.getSize();

                        // A size mismatch aborts the copy. copyDeviceFileUpload then sees the
                        // failure and deletes every part already copied into the dir.
                        if (actualLength != assetExpectedSize) {
                            // copied file does not have the expected size
                            throw new VdsExportPostProcessingException(ExportFailReason.PP_FILE_WRONG_SIZE,
                                    String.format("Cannot import video %s '%s/%s': copied file is %s bytes long, expected %s bytes",
                                            attachmentType,
                                            deviceFileName,
                                            assetName,
                                            actualLength,
                                            assetExpectedSize));
                        }

                        LOG.info("Imported %s file '%s' subfile %s", attachmentType, deviceFileName, entry.getValue());
                    }
                    // Called once, after all parts are copied and checked, with the summed size on
                    // disk.
                    afterCopy.accept(totalBytesCopied);
                }
            });
        } else {
            copyDeviceFileUpload(deviceFile, attachmentType, deviceFileName, new FileStoreNodeCopyHelper<ExclusiveFileStoreFile>() {
                @Override
                public ExclusiveFileStoreFile getFileStoreNode(DeviceFile deviceFile) throws FileStoreLockException {
                    return logic.getExclusiveFileStoreFile(deviceFile);
                }

                @Override
                public void copy(ExclusiveFileStoreFile downloadingFile) throws Exception {
                    File filePath = resolveUploadedFile(uploadFolder, attachmentType, filename);
                    // Single files pass the size on disk straight to the callback, with no check
                    // against an expected size.
                    long bytesCopied = downloadingFile.copyFrom(filePath).getSizeOnDisk();
                    LOG.info("Imported %s file '%s'", attachmentType, deviceFileName);
                    afterCopy.accept(bytesCopied);
                }
            });
        }
    }

    private static File resolveUploadedFile(File uploadFolder, String attachmentType, String name)
            throws VdsExportPostProcessingException {
        // Attachment names come from the uploaded JSON, so each one is checked before use. Both
        // paths are resolved canonically, which collapses ".." segments and symbolic links.
        File filePath = new File(uploadFolder, name);
        try {
            File base = uploadFolder.getCanonicalFile();
            File resolved = filePath.getCanonicalFile();
            // Path.startsWith compares whole name elements, so "/up/a" lies under "/up" but
            // "/up2/a" does not. "../x" resolves outside and an empty name resolves to the folder
            // itself, and both are rejected.
            if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath())) {
                throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                        String.format("Attached %s file '%s' is not inside the upload folder",
                                attachmentType, name));
            }
        } catch (IOException e) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                    String.format("Cannot resolve attached %s file '%s': %s",
                            attachmentType, name, e.getMessage()), e);
        }
        // The non-canonical path is returned; the check above has already confirmed that it points
        // inside the folder.
        return filePath;
    }

    private <T extends ExclusiveFileStoreNode> void copyDeviceFileUpload(
            DeviceFile deviceFile,
            String attachmentType,
            String deviceFileName,
            FileStoreNodeCopyHelper<T> helper)
            throws VdsExportPostProcessingException {
        T fileStoreNode;
        try {
            // A lock failure happens before any copy and is reported as CANNOT_GET_FILE_LOCK. No
            // partial data exists yet, so there is nothing to delete.
            fileStoreNode = helper.getFileStoreNode(deviceFile);
        } catch (FileStoreLockException e) {
            // could not get a lock on the video file, okay we fail here and will try again later
            throw new VdsExportPostProcessingException(
                    ExportFailReason.CANNOT_GET_FILE_LOCK,
                    String.format("Cannot import video %s '%s': couldn't get lock on file",
                            attachmentType,
                            deviceFileName));
        }

        // The flag is set only after copy returns, so every exception thrown by copy, including
        // one from the after-copy callback, leads to cleanup in the finally block.
        boolean success = false;
        try {
            try {
                helper.copy(fileStoreNode);
                success = true;
            } catch (FileStoreUnavailableException e) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_FILESPACE_BROKEN,
                        String.format("Cannot import video %s '%s': file system broke while copying file",
                                attachmentType,
                                deviceFileName));
            } catch (Exception e) {
                throw new VdsExportPostProcessingException(
                        ExportFailReason.PP_IO,
                        String.format("Cannot import video %s '%s': %s",
                                attachmentType,
                                deviceFileName,
                                e.getMessage()),
                        e);
            }
        } finally {
            try {
                // On failure the partial node is deleted before its reservation is released. A
                // cleanup error is only logged, so it cannot hide the original failure.
                if (!success) {
                    fileStoreNode.deleteNow();
                    logic.unreserveDeviceFileSpace(deviceFile);
                }
            } catch (Exception e1) {
                LOG.error(e1, "Failed to cleanup incomplete %s download", attachmentType);
            } finally {
                // The node is closed on every path, which releases the exclusive lock.
                IoUtil.close(fileStoreNode);
            }
        }
    }

    /**
     * Memoises device configuration per import run, keyed by the DeviceMetadata object in the
     * cache's device map. Null metadata yields a null device and nothing is cached.
     */
    public static Device importDevice(Logic logic, DeviceMetadata deviceMetadata, MetadataImportCache cache) {
        Device device = null;

        if (deviceMetadata != null) {
            device = cache.deviceMap.get(deviceMetadata);
            if (device == null) {
                device = logic.configureDevice(deviceMetadata);
                cache.deviceMap.put(deviceMetadata, device);
            }
        }

        return device;
    }

    /**
     * Streams charge entries in batches of up to 101. Unlike audit log entries, none are filtered
     * out.
     */
    private int importChargeLogEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;
        reader.beginArray();
        ArrayList<ChargeEntryMetadata> pendingChargeEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            ChargeEntryMetadata metadata = gson.fromJson(reader, ChargeEntryMetadata.class);
            pendingChargeEntries.add(metadata);

            count++;
            if (pendingChargeEntries.size() > MAX_IMPORT_BATCH_SIZE) {
                logic.importChargeEntryMetadata(pendingChargeEntries, importCache);
                pendingChargeEntries.clear();
            }
        }

        if (!pendingChargeEntries.isEmpty()) {
            logic.importChargeEntryMetadata(pendingChargeEntries, importCache);
        }

        reader.endArray();
        return count;
    }

    /**
     * Same batching scheme for user pairing profiles: each object is imported and counted.
     */
    private int importUserPairingProfileEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;
        reader.beginArray();
        ArrayList<UserPairingProfileMetadata> pendingPairingProfileEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            UserPairingProfileMetadata metadata = gson.fromJson(reader, UserPairingProfileMetadata.class);
            pendingPairingProfileEntries.add(metadata);

            count++;
            if (pendingPairingProfileEntries.size() > MAX_IMPORT_BATCH_SIZE) {
                logic.importUserPairingProfileMetadata(pendingPairingProfileEntries, importCache);
                pendingPairingProfileEntries.clear();
            }
        }

        if (!pendingPairingProfileEntries.isEmpty()) {
            logic.importUserPairingProfileMetadata(pendingPairingProfileEntries, importCache);
        }

        reader.endArray();
        return count;
    }

    /**
     * Same batching scheme for officer preferences: each object is imported and counted.
     */
    private int importOfficerPreferencesEntryJson(JsonReader reader, Gson gson, MetadataImportCache importCache) throws IOException {
        int count = 0;
        reader.beginArray();
        ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries = new ArrayList<>();

        while (reader.peek() == JsonToken.BEGIN_OBJECT) {
            OfficerPreferencesMetadata metadata = gson.fromJson(reader, OfficerPreferencesMetadata.class);
            pendingOfficerPreferencesEntries.add(metadata);

            count++;
            if (pendingOfficerPreferencesEntries.size() > MAX_IMPORT_BATCH_SIZE) {
                logic.importOfficerPreferencesMetadata(pendingOfficerPreferencesEntries, importCache);
                pendingOfficerPreferencesEntries.clear();
            }
        }

        if (!pendingOfficerPreferencesEntries.isEmpty()) {
            logic.importOfficerPreferencesMetadata(pendingOfficerPreferencesEntries, importCache);
        }

        reader.endArray();
        return count;
    }

    public void updateVideoFileAfterVdsImport(VideoFile videoFile,
                                              VdsSiteAccount siteAccount,
                                              long bytesCopied,
                                              List<AssetFileMetadata> assetFileMetadata) {
        // Serialises updates against other work on the same device's video files, using the lock
        // Logic hands out for that device.
        synchronized (logic.threadLocker().getLockForDeviceVideoFiles(videoFile.getDevice())) {
            DependencyResolver dependencyResolver = logic.dependencyResolver();
            EntityRepositoryFactory entityRepositoryFactory = dependencyResolver.getInstanceOf(EntityRepositoryFactory.class);

            // Reloads the video in its own repository rather than trusting the passed instance. A
            // null result skips the marking and the deletion job, but the incident and export
            // notifications below still run.
            try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createOuter(VideoFileRepository.class, true)) {
                VideoFile video = videoFileRepo.get(videoFile.getId());

                if (video != null) {
                    // mark file as now being available:
                    video.setContentOkay(true);
                    video.setContentLocal(true);

                    // for multi-file videos, adjust the reservation to the copied size
                    if (video.isMultiFile()) {
                        // A multi-file reservation is corrected only when the sizes differ. For
                        // example, a reservation of 1000 bytes with 1200 bytes copied on disk is
                        // updated to 1200.
                        if (video.getSize() != bytesCopied) {
                            videoFileRepo.execute(context -> logic
                                    .reservationHelper()
                                    .doUpdateFileSpaceObjectSize(context, video, bytesCopied));
                        }

                        // The previous asset files are replaced, not merged, by one AssetFile for
                        // each uploaded asset's metadata.
                        Set<AssetFile> newFiles = assetFileMetadata
                                .stream()
                                .map(m -> new AssetFile(video, m))
                                .collect(Collectors.toSet());

                        video.getFiles().clear();
                        video.getFiles().addAll(newFiles);
                    }

                    videoFileRepo.initialise(video);

                    // When the site account asks for footage to be deleted after upload, a
                    // FOOTAGE_DELETE export for this video is created straight away.
                    if (siteAccount.getDeleteFootageAfterUpload()) {
                        createVdsFootageDeletionJob(siteAccount, video);
                    }

                    // notify listeners once the changes have been saved
                    videoFileRepo.onSaveChanges(() ->
                    {
                        VideoFileUpdateNotifier updateNotifier = dependencyResolver.getInstanceOf(VideoFileUpdateNotifier.class);
                        updateNotifier.notifyOfUpdated(video);
                        logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                    });
                }

                // notify that the footage has been imported from the site
                logic.vdsIncidentLogic().videoFileImportedFromSite(videoFile);

                logic.recordingExportLogic().updateVideoFile(video);
                // Saving the changes runs the callbacks registered with onSaveChanges. Listeners
                // and the vault are therefore notified only after the video's new state is stored.
                videoFileRepo.saveChanges();
            }
        }
    }

    private void createVdsFootageDeletionJob(VdsSiteAccount siteAccount, VideoFile videoFile) {
        // Queues a FOOTAGE_DELETE export owned by the system user, targeting the same site account
        // and video file.
        VdsSiteExport siteExport = new VdsSiteExport(ExportProfileType.FOOTAGE_DELETE,
                AuditUser.SYSTEM_USER.getFullUsername(false),
                false);
        siteExport.setSite(siteAccount);
        siteExport.setVideoFile(videoFile);

        EntityRepositoryFactory entityRepositoryFactory =
                logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);

        try (VdsSiteExportRepository repo = entityRepositoryFactory.create(VdsSiteExportRepository.class)) {
            repo.add(siteExport);
            repo.onSaveChanges(() ->
            {
                // Runs from the save callback, so listeners and the job starter only see the
                // export after it has been stored.
                logic.getServerListeners().fireVdsSiteExportUpdated(siteExport);
                logic.vdsLogic().initiateNewVdsSiteExportJob(siteExport, AuditSession.SYSTEM);
            });
            // Triggers the registered callback. Without this call the deletion job would never be
            // announced or started.
            repo.saveChanges();
        }
    }
}
