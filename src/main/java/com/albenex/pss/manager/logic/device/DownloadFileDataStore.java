/*
 * Tracks the files a device's external agent reports, keyed by device file name, and links them
 * into video file groups and recordings keyed by recording UUID. createFileDataFromRecords adds
 * newly reported files and links them, either one by one by base import name or in one pass over
 * runs of file indexes. garbageFileRecords removes files the device no longer lists and prunes
 * emptied groups and recordings. Each FileData carries a ProcessedFileState that download and
 * deletion code moves through queue, abandon, ignore and delete states. Deletion is approved per
 * recording, and the recording deemed current is held back until its expiry time.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PostRecordingBookmarkAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class DownloadFileDataStore implements Iterable<DownloadFileDataStore.FileData>
{
    private static final Log LOG = Log.makeLog();

    /**
     * Files of one recording are treated as still current for up to 960 seconds (16 minutes) after
     * the latest end time seen; see updateCurrentRecording.
     */
    private static final int MAX_SECS_BETWEEN_RECORDING_FILES = 960;
    /**
     * Once the device reports it stopped recording, the current recording expires 5 seconds after
     * that stop was first observed, if that is sooner than the 960-second limit.
     */
    private static final int MAX_SECS_FOR_LAST_FILE_AFTER_RECORDING_STOP = 5;

    /**
     * Lifecycle of a tracked file. The DOWNLOAD_IN_QUEUE_* variants mark a file whose download is
     * queued but whose outcome has been redirected; downloadAbandoned maps IGNORING to IGNORED,
     * DELETE to AWAITING_DELETION and RESTART to NEW.
     */
    enum ProcessedFileState {
        NEW,
        AWAITING_DOWNLOAD,
        DOWNLOAD_IN_QUEUE,
        DOWNLOAD_IN_QUEUE_PENDING_UPLOAD,
        DOWNLOAD_IN_QUEUE_IGNORING,
        DOWNLOAD_IN_QUEUE_DELETE,
        DOWNLOAD_IN_QUEUE_RESTART,
        AWAITING_DELETION,
        DELETING,
        DOWNLOADED,
        ABANDONED,
        IGNORED
    }

    /**
     * Non-static inner class because add and isReadyForDeletion read and update the store's
     * mostRecentRecording and currentRecording.
     */
    class RecordingGroup {
        final UUID uuid;
        final List<VideoFileGroup> videos = new ArrayList<>();
        Instant endTime;
        boolean prioritisedAndBookmarked;
        public RecordingGroup(UUID uuid) {
            this.uuid = uuid;
        }
        /**
         * Links the group back to this recording and extends endTime if the group ends later. Only
         * a raised, non-null end time can make this the store's mostRecentRecording, so a
         * recording whose groups have no end time never becomes it.
         */
        void add(VideoFileGroup group) {
            videos.add(group);
            group.recording = this;
            if (group.endTime != null && (endTime == null || group.endTime.isAfter(endTime))) {
                endTime = group.endTime;
                if (mostRecentRecording == null || endTime.isAfter(mostRecentRecording.endTime)) {
                    mostRecentRecording = this;
                }
            }
        }
        public boolean isReadyForDeletion() {
            // The current recording is never deletable, even when all its files are, so files of
            // an ongoing recording are kept until it expires.
            return this != currentRecording && videos.stream().allMatch(vfg -> vfg.isReadyForDeletion());
        }
        // Returns true if the only reason this recording is not ready for deletion is that 
        // it is not expired.
        public boolean wouldBeReadyForDeletionIfRecordingExpired() {
            return videos.stream().allMatch(vfg -> vfg.isReadyForDeletion());
        }
    }

    /**
     * Holds files sharing a base import name (strict mode) or one segment of prerecord files
     * closed by a main file (lax mode). baseFileName is null for groups not indexed in
     * videoGroupByBaseFileName.
     */
    static class VideoFileGroup {
        final String baseFileName;
        RecordingGroup recording;
        boolean prioritisedAndBookmarked;
        final List<FileData> files = new ArrayList<>();
        Instant endTime;
        public VideoFileGroup(String baseFileName) {
            this.baseFileName = baseFileName;
        }
        /**
         * Sets the back-reference first, and pushes a later end time up to the owning recording if
         * one is already linked; a group linked to a recording afterwards contributes its end time
         * through RecordingGroup.add instead.
         */
        void add(FileData fd) {
            fd.fileGroup = this;
            files.add(fd);
            Instant endTime = fd.getEndTime();
            if (endTime != null && (this.endTime == null || endTime.isAfter(this.endTime))) {
                this.endTime = endTime;
                if (recording != null && (recording.endTime == null || endTime.isAfter(recording.endTime))) {
                    recording.endTime = endTime;
                }
            }
        }
        /**
         * Only unlinks the file; cleanupGarbagedFileData drops the group once it is empty.
         */
        void remove(FileData fd) {
            files.remove(fd);
        }
        String findCompanionAppMetadataFilename() {
            FileData fd = getCompanionAppMetdataFile();
            return fd == null ? null : fd.localFileName;
        }
        /**
         * Picks the companion-app metadata file with the highest version number in its import
         * name. On equal versions the first one found in files wins, and a lone file is taken even
         * at version 0.
         */
        private FileData getCompanionAppMetdataFile() {
            FileData result = null;
            int resultVer = 0;
            for (FileData fd : files) {
                if (fd.fileType == PssFileType.COMPANION_APP_META) {
                    int ver = getMetadataFileVersion(fd.importFileName);
                    if (result == null || ver > resultVer) {
                        result = fd;
                        resultVer = ver;
                    }
                }
            }
            return result;
        }
        /**
         * Reads the text between the first and second dots as an integer: "meta.3.json" gives 3,
         * while "meta.json" or "meta.v3.json" give 0.
         */
        private int getMetadataFileVersion(String name) {
            int firstDot = name.indexOf('.');
            if (firstDot == -1) {
                return 0;
            }
            int secondDot = name.indexOf('.', firstDot + 1);
            if (secondDot == -1) {
                return 0;
            }
            try {
                return Integer.parseInt(name.substring(firstDot + 1, secondDot));
            }
            catch (NumberFormatException e) {
                // Ignore
            }
            return 0;
        }
        public boolean isReadyForDeletion() {
            return files.stream().allMatch(fd -> fd.isReadyForDeletion());
        }
    }

    /**
     * Per-file record keyed in the store by device file name. fileRecord is replaced each time the
     * device reports the file again, while state and download fields persist across reports.
     */
    static class FileData {
        String deviceFileName;
        String importFileName;
        String localFileName;
        PssFileType fileType;
        ExternalAgentFileAdto fileRecord;
        boolean isVolatile;
        boolean bookmarkSaved;
        boolean prerecord;
        UUID recordingUuid;
        PostRecordingBookmarkAdto[] postBookmarksSrc;
        Long postBookmarkOffset;

        Date startTimestamp;
        boolean preferExistingVideoStartTime;
        String deletionReason;

        long size;
        VideoFileGroup fileGroup;

        ProcessedFileState state;
        DownloadBatch.DownloadBatchEntry download;
        ExternalAgentDownloadInputStream inputStream;
        FileReadRequest downloadRequest;
        AuditSession cancelAuditSession;

        /**
         * Releases the file's download resources: closes any pending read request, shuts the input
         * stream and drops the batch entry. State is not changed here.
         */
        void downloadFinished() {
            if (downloadRequest != null) {
                downloadRequest.close("Download abandoned");
                downloadRequest = null;
            }
            if (inputStream != null) {
                inputStream.shutdown();
                inputStream = null;
            }
            download = null;
        }


        /**
         * durationInTicks is divided by 90 to give milliseconds: a record starting at t with
         * 900000 ticks ends 10000 ms after t. Null when either value is missing.
         */
        public Instant getEndTime() {
            if (fileRecord.startTimestamp != null && fileRecord.durationInTicks != null) {
                return Instant.ofEpochMilli(fileRecord.startTimestamp.getTime() + fileRecord.durationInTicks / 90);
            }
            return null;
        }

        /**
         * Only a file waiting on an upload is affected: its read request is closed without a
         * reason and it falls back to plain DOWNLOAD_IN_QUEUE. Any other state is left as is.
         */
        void abandonPendingUpload() {
            if (state == ProcessedFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD) {
                if (downloadRequest != null) {
                    downloadRequest.close(null);
                    downloadRequest = null;
                }
                state = ProcessedFileState.DOWNLOAD_IN_QUEUE;
            }
        }

        /**
         * Called when a queued download ends without completing. A plain queued file becomes
         * ABANDONED, from which retry or userAbandoned move it on; the redirected queue states
         * take the outcome they were marked for. Files in other states are left alone.
         */
        void downloadAbandoned(DownloadStatus.AbandonCause abandonCause) {
            switch (state) {
            case DOWNLOAD_IN_QUEUE:
            case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
                abandonPendingUpload();
                state = ProcessedFileState.ABANDONED;
                break;
            case DOWNLOAD_IN_QUEUE_IGNORING:
                state = ProcessedFileState.IGNORED;
                break;
            case DOWNLOAD_IN_QUEUE_DELETE:
                state = ProcessedFileState.AWAITING_DELETION;
                break;
            case DOWNLOAD_IN_QUEUE_RESTART:
                state = ProcessedFileState.NEW;
                break;
            default:
                break;
            }
        }

        void retry() {
            switch (state) {
            case ABANDONED: 
                state = ProcessedFileState.AWAITING_DOWNLOAD;
                break;
            default:
                break;
            }
        }

        void userAbandoned() {
            switch (state) {
            case ABANDONED:
                state = ProcessedFileState.IGNORED;
                break;
            default:
                break;
            }
        }       
        
        /**
         * Only for files not being downloaded (ABANDONED or AWAITING_DOWNLOAD): log and incident
         * types are simply ignored, while other types keep the audit session and are queued again
         * as AWAITING_DOWNLOAD.
         */
        void cancel(AuditSession auditSession) {
            switch (state) {
            case ABANDONED:
                case AWAITING_DOWNLOAD:
                switch (fileType) {
                case PSS_EVENT_LOG:
                case EXTERNAL_LOG:
                case MOBILE_APP_INCIDENT:
                    state = ProcessedFileState.IGNORED;
                    break;
                default:
                    cancelAuditSession = auditSession;
                    state = ProcessedFileState.AWAITING_DOWNLOAD;
                    break;
                }
                break;
            default:
                break;
            }
        }

        /**
         * Deletion counts as settled for files already downloaded, marked for deletion or being
         * deleted; group and recording readiness are built from this.
         */
        public boolean isReadyForDeletion() {
            switch (state) {
            case DELETING:
            case DOWNLOADED:
            case AWAITING_DELETION:
                return true;
            default:
                return false;
            }            
        }

        /**
         * Frees download resources and marks the file IGNORED so no later state-driven step picks
         * it up again.
         */
        void shutdown() {
            downloadFinished();
            state = ProcessedFileState.IGNORED;
        }

        /**
         * For a non-prerecord media file whose group has other files, returns the group's
         * non-media and prerecord files; the file itself fails the filter and is excluded. Every
         * other file gets an empty list.
         */
        public List<FileData> getDownloadAfter() {
            List<FileData> result;
            if (fileType.isMedia() && !prerecord && fileGroup.files.size() > 1) {
                result = fileGroup.files.stream().filter(f -> !f.fileType.isMedia() || f.prerecord).collect(Collectors.toList());
            }
            else {
                result = Collections.<FileData>emptyList();
            }
            return result;
        }

        /**
         * Has a side effect: a DELETING file is moved to DOWNLOADED before removal is approved.
         * States tied to a queue entry return false so the entry is kept while a download runs.
         */
        public boolean canRemoveWhileDownloadInProgress() {
            switch (state) {
            case DELETING:
                state = ProcessedFileState.DOWNLOADED;
                return true;
            case ABANDONED:
            case AWAITING_DOWNLOAD:
            case DOWNLOADED:
            case AWAITING_DELETION:
            case NEW:    
            case IGNORED:
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Keyed by ExternalAgentFileAdto.deviceFile; this map holds the full FileData set, and the
     * group and recording maps only index into it.
     */
    private HashMap<String, FileData> fileData = new HashMap<>();
    private HashMap<String, VideoFileGroup> videoGroupByBaseFileName = new HashMap<>();
    private HashMap<UUID, RecordingGroup> recordingByUuid = new HashMap<>();

    /**
     * Recording with the latest end time seen; null after it is garbaged, until a later
     * RecordingGroup.add raises some recording's end time.
     */
    RecordingGroup mostRecentRecording;
    /**
     * Set only by updateCurrentRecording; its files are withheld from deletion until
     * recordingExpiryTime.
     */
    RecordingGroup currentRecording;

    private boolean deviceIsRecording;
    private Instant deviceStoppedRecordingTime;
    private Instant recordingExpiryTime;

    private TimeRangeFilter timeRangeFilter;
    
    /**
     * The filter is rebuilt afterwards because it is derived from the entries the action may have
     * changed.
     */
    void apply(Consumer<FileData> action) {
        fileData.values().forEach(action);
        initialiseTimeRangeFilter();
    }

    /**
     * Adds one span per media file that has an end time, from the FileData's own startTimestamp to
     * the end computed from its record.
     */
    private void initialiseTimeRangeFilter() {
        timeRangeFilter = new TimeRangeFilter();
        fileData.values()
            .stream()
            .filter(fd -> fd.fileType.isMedia() && fd.getEndTime() != null)
            .forEach(fd -> timeRangeFilter.addEntry(fd.startTimestamp, Date.from(fd.getEndTime())));
    }

    TimeRangeFilter getTimeRangeFilter() {
        return timeRangeFilter;
    }

    /**
     * Drops entries whose device file is absent from the latest listing. While a download runs,
     * entries in queue-bound states are kept and reconsidered on a later call.
     */
    void garbageFileRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean downloadInProgress) {
        HashSet<String> fileNames = new HashSet<>();
        for (ExternalAgentFileAdto fileRecord : fileRecords) {
            fileNames.add(fileRecord.deviceFile);
        }
        Iterator<Map.Entry<String, FileData>> it = fileData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FileData> entry = it.next();
            if (!fileNames.contains(entry.getKey()) && (!downloadInProgress || entry.getValue().canRemoveWhileDownloadInProgress())) {
                cleanupGarbagedFileData(entry.getValue());
                // Removed through the iterator so the map can be changed during the walk.
                it.remove();
            }
        }
    }

    /**
     * Unlinks the file, removes its group from the name index once empty, and removes the
     * recording from the UUID index once it has no groups, also clearing mostRecentRecording and
     * currentRecording if they pointed at it.
     */
    private void cleanupGarbagedFileData(FileData data) {
        if (data.fileGroup != null) {
            VideoFileGroup vfg = data.fileGroup;
            vfg.remove(data);
            if (vfg.files.isEmpty()) {
                if (vfg.baseFileName != null) {
                    videoGroupByBaseFileName.remove(vfg.baseFileName);
                }
                RecordingGroup recording = vfg.recording;
                if (recording != null) {
                    recording.videos.remove(vfg);
                    if (recording.videos.isEmpty()) {
                        if (recordingByUuid != null) {
                            recordingByUuid.remove(recording.uuid);
                        }
                        if (mostRecentRecording == recording) {
                            mostRecentRecording = null;
                        }
                        if (currentRecording == recording) {
                            currentRecording = null;
                        }
                    }
                }
            }
        }

    }

    public void clear() {
        fileData.clear();
        videoGroupByBaseFileName.clear();
        recordingByUuid.clear();
        mostRecentRecording = null;
        currentRecording = null;
    }

    boolean isEmpty() {
        return fileData.isEmpty();
    }

    /**
     * New device files get a FileData in state NEW with local name and type derived from the
     * sanitized import name; known files only get their record refreshed, keeping state. Strict
     * mode links each new file as it is created, while lax mode links all unlinked files once
     * after the loop, and only if something new arrived.
     */
    public void createFileDataFromRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean laxRecordingUuidMode, boolean deviceIsRecording, boolean deviceIsDocked) {
        boolean newRecords = false;
        for (ExternalAgentFileAdto fileRecord : fileRecords) {
            String deviceFile = fileRecord.deviceFile;
            FileData data = fileData.get(deviceFile);
            if (data == null) {
                data = new FileData();
                data.deviceFileName = deviceFile;
                data.importFileName = fileRecord.importFile;
                data.state = ProcessedFileState.NEW;
                data.size = fileRecord.size;
                String sanitizedFileName = FileUtil.sanitizeFilename(fileRecord.importFile);
                data.localFileName = DownloadFileName.fromDeviceFileName(sanitizedFileName);
                data.fileType = PssFileType.fromFileName(sanitizedFileName);
                // 0x10 marks a volatile file
                data.isVolatile = (fileRecord.flags & 0x10) != 0;
                // A missing preRecording flag counts as false.
                data.prerecord = fileRecord.preRecording == null ? false : fileRecord.preRecording;
                data.recordingUuid = fileRecord.getRecordingUuid();
                data.fileRecord = fileRecord;
                newRecords = true;
                fileData.put(deviceFile, data);
                if (!laxRecordingUuidMode) {
                    hookupFileGroupAndRecordingStrict(data);
                }
            }
            else {
                data.fileRecord = fileRecord;
            }
        }
        if (newRecords && laxRecordingUuidMode) {
            hookupFileGroupAndRecordingLax();
        }
        // Must run after linking, since it reads mostRecentRecording, which linking updates.
        updateCurrentRecording(deviceIsRecording, deviceIsDocked);
        initialiseTimeRangeFilter();
    }

    /**
     * The stop time is taken on a recording-to-stopped transition, or on the first call seen while
     * stopped. The most recent recording is current unless the device is docked or the cutoff has
     * passed. Example: the last file ends at T, so the cutoff is T+960s; if the stop was seen at
     * T+60s, the cutoff becomes T+65s.
     */
    private void updateCurrentRecording(boolean deviceIsRecording, boolean deviceIsDocked) {
        if (deviceIsRecording != this.deviceIsRecording) {
            this.deviceIsRecording = deviceIsRecording;
            if (!deviceIsRecording) {
                deviceStoppedRecordingTime = DateUtil.getInstant();
            }
        }
        else if (!deviceIsRecording) {
            if (deviceStoppedRecordingTime == null) {
                deviceStoppedRecordingTime = DateUtil.getInstant();
            }
        }
        // Recomputed from scratch on each call; left null when docked, when no recording exists or
        // once the cutoff has passed.
        currentRecording = null;
        recordingExpiryTime = null;
        if (!deviceIsDocked && mostRecentRecording != null) {
            Instant cutoff = mostRecentRecording.endTime.plusSeconds(MAX_SECS_BETWEEN_RECORDING_FILES);
            if (!deviceIsRecording) {
                Instant recordingStoppedTooLongTime = deviceStoppedRecordingTime.plusSeconds(MAX_SECS_FOR_LAST_FILE_AFTER_RECORDING_STOP);
                if (recordingStoppedTooLongTime.isBefore(cutoff)) {
                    cutoff = recordingStoppedTooLongTime;
                }
            }
            if (DateUtil.getInstant().isBefore(cutoff)) {
                currentRecording = mostRecentRecording;
                recordingExpiryTime = cutoff;
            }
        }
    }

    Instant getCurrentRecordingExpiryTime() {
        return recordingExpiryTime;
    }

    /**
     * Media and sidecar files with the same base name share one indexed group; other types get a
     * private unindexed group. The group joins the recording for the record's UUID only if it has
     * no recording yet, so the first linked file decides a group's recording.
     */
    private void hookupFileGroupAndRecordingStrict(FileData data) {
        String videoFileGroupKey = getVideoFileGroupKey(data);
        VideoFileGroup fileGroup;
        if (videoFileGroupKey != null) {
            fileGroup = videoGroupByBaseFileName.computeIfAbsent(videoFileGroupKey, id -> new VideoFileGroup(id));
        }
        else {
            fileGroup = new VideoFileGroup(null);
        }
        fileGroup.add(data);
        if (data.fileGroup.recording == null) {
            UUID recordingUuid = data.fileRecord.getRecordingUuid();
            if (recordingUuid != null) {
                RecordingGroup group = recordingByUuid.computeIfAbsent(recordingUuid, id -> new RecordingGroup(id));
                group.add(data.fileGroup);
            }
        }
    }   

    private void hookupFileGroupAndRecordingLax() {
        // 1. Give files without recording UUID or file index their own file group if they have none
        // 2. Sort the remaining files by recording UUID and file index
        // 3. Traverse runs of consecutive files and hook up file group and
        //    recording where a file group is missing

        List<FileData> fileList = new ArrayList<>();
        for (FileData fd : fileData.values()) {
            if (fd.recordingUuid != null && fd.fileRecord.fileIndex != null) {
                fileList.add(fd);
            }
            else if (fd.fileGroup == null) {
                VideoFileGroup vfg = new VideoFileGroup(null);
                vfg.add(fd);
            }
        }
        if (fileList.isEmpty()) {
            return;
        }
        // Every file here has a UUID and an index, so the comparator never sees nulls.
        fileList.sort((first, second) -> {
            int c = first.recordingUuid.compareTo(second.recordingUuid);
            if (c != 0) {
                return c;
            }
            return first.fileRecord.fileIndex.compareTo(second.fileRecord.fileIndex);
        });
        FileData last = fileList.get(0);
        int firstIndex = 0;
        // Only runs containing at least one unlinked file are passed on, so runs already fully
        // linked are left untouched.
        boolean fileGroupMissing = last.fileGroup == null;
        for (int i = 1; i < fileList.size(); i++) {
            FileData data = fileList.get(i);
            // A run breaks on a new UUID or an index gap, except that a prerecord file may be
            // followed by any index. For indexes 1, 2, 4 of one UUID with no prerecord files, the
            // runs are [1, 2] and [4]. The +1 unboxes the index, so the comparison is numeric.
            if (!data.recordingUuid.equals(last.recordingUuid) || (!last.prerecord && data.fileRecord.fileIndex != last.fileRecord.fileIndex + 1)) {
                if (fileGroupMissing) {
                    hookupLaxFileGroupAndRecording(fileList.subList(firstIndex, i));
                }
                firstIndex = i;
                fileGroupMissing = false;
            }
            last = data;
            if (data.fileGroup == null) {
                fileGroupMissing = true;
            }
        }
        if (fileGroupMissing) {
            hookupLaxFileGroupAndRecording(fileList.subList(firstIndex, fileList.size()));
        }
    }

    /**
     * Reuses the recording of the first file in the run that already has one, otherwise creates
     * one for the run's UUID. Files are then cut into segments each ending at a non-prerecord
     * file; unlinked files in a segment join the latest existing group seen in it, or else one new
     * group. Example: prerecord A, prerecord B and main C, all unlinked, form one new group.
     */
    private void hookupLaxFileGroupAndRecording(List<FileData> recordingFiles) {
        RecordingGroup recordingGroup = null;
        for (FileData fd : recordingFiles) {
            if (fd.fileGroup != null && fd.fileGroup.recording != null) {
                recordingGroup = fd.fileGroup.recording;
                break;
            }
        }
        if (recordingGroup == null) {
            recordingGroup = new RecordingGroup(recordingFiles.get(0).recordingUuid);
        }
        List<FileData> newGroupFiles = new ArrayList<>();
        VideoFileGroup group = null;
        for (FileData fd : recordingFiles) {
            if (fd.fileGroup != null) {
                group = fd.fileGroup;
            }
            else {
                newGroupFiles.add(fd);
            }
            if (!fd.prerecord) {
                addFilesToGroup(newGroupFiles, group, recordingGroup);
                newGroupFiles.clear();
                group = null;
            }
        }
        // Files after the last non-prerecord file form a final segment.
        addFilesToGroup(newGroupFiles, group, recordingGroup);            
    }

    /**
     * Does nothing for an empty list. An existing group keeps its current recording link; only a
     * newly created group is added to recordingGroup.
     */
    private void addFilesToGroup(List<FileData> newGroupFiles, VideoFileGroup existingGroup, RecordingGroup recordingGroup) {
        if (!newGroupFiles.isEmpty()) {
            VideoFileGroup group = existingGroup != null ? existingGroup : new VideoFileGroup(null);
            for (FileData gf : newGroupFiles) {
                group.add(gf);
            }
            if (existingGroup == null) {
                recordingGroup.add(group);
            }
        }
    }
    
    /**
     * The base name is the import name up to its first dot, so "clip.mp4" gives "clip"; a name
     * without a dot is used whole. Null for other file types.
     */
    private String getVideoFileGroupKey(FileData data) {
        if (data.fileType.isMedia() || data.fileType.isSideCar()) {
            int dot = data.importFileName.indexOf('.');
            if (dot != -1) {
                return data.importFileName.substring(0, dot);
            }
            return data.importFileName;
        }
        return null;
    }

    List<FileData> getFilesInState(ProcessedFileState state) {
        List<FileData> result = new ArrayList<>();
        for (FileData fd : fileData.values()) {
            if (fd.state == state) {
                result.add(fd);
            }
        }
        return result;
    }

    /**
     * Returns null when no file is AWAITING_DELETION, skipping the grouping work; otherwise a
     * result whose list may still be null.
     */
    FilesReadyForDeletion getFilesReadyForDeletion() {
        for (FileData fd : fileData.values()) {
            if (fd.state == ProcessedFileState.AWAITING_DELETION) {
                return computeFilesReadyForDeletion();
            }
        }
        return null;
    }

    /**
     * Either filesToDelete is set, or, when nothing can be deleted yet, recordingExpiryTime may
     * give when the current recording stops blocking deletion.
     */
    public class FilesReadyForDeletion {
        List<FileData> filesToDelete;
        Instant recordingExpiryTime;
    }

    /**
     * A file awaiting deletion is taken only when its whole recording, or its group if unlinked,
     * is ready. Readiness is cached per group and per recording so each is evaluated once per
     * call.
     */
    private FilesReadyForDeletion computeFilesReadyForDeletion() {
        FilesReadyForDeletion result = new FilesReadyForDeletion();
        HashMap<VideoFileGroup, Boolean> groupDeletable = new HashMap<>();
        HashMap<RecordingGroup, Boolean> recordingDeletable = new HashMap<>();
        for (FileData fd : fileData.values()) {
            if ((fd.state == ProcessedFileState.AWAITING_DELETION) && groupDeletable.computeIfAbsent(fd.fileGroup, fg -> {
                if (fg.recording != null) {
                    return recordingDeletable.computeIfAbsent(fg.recording, rec -> rec.isReadyForDeletion());
                }
                return fg.isReadyForDeletion();
            })) {
                if (result.filesToDelete == null) {
                    result.filesToDelete = new ArrayList<>();
                }
                result.filesToDelete.add(fd);
            }
        }
        if (result.filesToDelete == null) {
            // The current recording's expiry is reported only when its files would otherwise all
            // be ready, so a caller can know when deletion becomes possible.
            if (currentRecording != null && currentRecording.wouldBeReadyForDeletionIfRecordingExpired()) {
                result.recordingExpiryTime = recordingExpiryTime;
            }
        }
        return result;
    }

    boolean hasDeletingFileData() {
        for (FileData fd : fileData.values()) {
            if (fd.state == ProcessedFileState.DELETING) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyMediaFiles() {
        return fileData.values().stream().anyMatch(fd -> fd.fileType != null && fd.fileType.isMedia());
    }
    
    /**
     * Re-applies the new mode to every file. Stops and returns true at the first file that is now
     * wanted but whose queued download is marked to be ignored or deleted; files after it are not
     * visited in that call.
     */
    boolean downloadModeChanged(boolean downloading, FileDownloadMode downloadMode, FileDownloadMode newDownloadMode) {
        if (downloadMode != null) {
            LOG.info("Download policy changed from %s to %s", downloadMode, newDownloadMode);
        }
        for (FileData fd : fileData.values()) {
            if (newDownloadMode.shouldDownload(fd.fileType, fd.fileGroup.prioritisedAndBookmarked)) {
                switch (fd.state) {
                case DOWNLOAD_IN_QUEUE_IGNORING:
                case DOWNLOAD_IN_QUEUE_DELETE:
                    return true;
                case IGNORED:
                    // Previously ignored files start over from NEW so they go through the normal
                    // new-file path.
                    fd.state = ProcessedFileState.NEW;
                    break;
                default:
                    break;
                }
            }
            else {
                switch (fd.state) {
                case DOWNLOAD_IN_QUEUE:
                case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
                    // Only an active download is abandoned; a queued file with no batch entry is
                    // left as queued.
                    if (downloading && fd.download != null) {
                        LOG.info("Abandoning download of %s", fd.deviceFileName);
                        if (newDownloadMode.shouldDelete(fd.fileType)) {
                            fd.state = ProcessedFileState.DOWNLOAD_IN_QUEUE_DELETE;
                            fd.deletionReason = "device configured for streaming only";
                        }
                        else {
                            fd.state = ProcessedFileState.DOWNLOAD_IN_QUEUE_IGNORING;
                        }
                        // When downloadAbandoned is later called for this file, the mark set here
                        // maps it to IGNORED or AWAITING_DELETION.
                        fd.download.getDownload().abandon(DownloadStatus.AbandonCause.Deferred);
                    }
                    break;
                case DOWNLOAD_IN_QUEUE_IGNORING:
                case DOWNLOAD_IN_QUEUE_DELETE:
                // A queued restart is replaced by the ignore or delete mark, since the file is no
                // longer wanted.
                case DOWNLOAD_IN_QUEUE_RESTART:
                    if (newDownloadMode.shouldDelete(fd.fileType)) {
                        fd.state = ProcessedFileState.DOWNLOAD_IN_QUEUE_DELETE;
                        fd.deletionReason = "device configured for streaming only";
                    }
                    else {
                        fd.state = ProcessedFileState.DOWNLOAD_IN_QUEUE_IGNORING;
                    }
                    break;
                case ABANDONED:
                case AWAITING_DOWNLOAD:
                case AWAITING_DELETION:
                case IGNORED:
                    if (newDownloadMode.shouldDelete(fd.fileType)) {
                        fd.state = ProcessedFileState.AWAITING_DELETION;
                        fd.deletionReason = "device configured for streaming only";
                    }
                    else {
                        fd.state = ProcessedFileState.IGNORED;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Iterates the live map values, so removing through this iterator removes the entry from the
     * store.
     */
    @Override
    public Iterator<FileData> iterator() {
        return fileData.values().iterator();
    }
}
