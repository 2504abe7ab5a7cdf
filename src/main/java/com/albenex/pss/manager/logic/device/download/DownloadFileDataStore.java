/*
 * Keeps one download-tracking entry per device file name and links entries into video file groups,
 * keyed by the import file name before its first dot, and into recording groups, keyed by
 * recording UUID. Links are made either strictly, as each new record arrives, or laxly, after a
 * whole batch, by sorting on UUID and index within the recording. updateFileDataFromAgentRecords
 * is the entry point for each fresh agent listing: it creates or updates entries, links them,
 * recomputes the current recording from the device's recording and dock state, then rebuilds the
 * time-range filter. Other calls read that state to restart downloads, spread bookmark
 * prioritisation across a recording, and choose files to delete. Only requestForceOffloadForData
 * locks the map.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class DownloadFileDataStore {
    static final Log LOG = Log.makeLog();

    /**
     * Seconds added to the most recent recording's end time to form the cutoff in
     * updateCurrentRecording; until then that recording stays current.
     */
    private static final int MAX_SECS_BETWEEN_RECORDING_FILES = 960;
    /**
     * When the device is not recording, the cutoff is capped at the observed stop time plus this
     * many seconds.
     */
    private static final int MAX_SECS_FOR_LAST_FILE_AFTER_RECORDING_STOP = 5;
    /**
     * Size given to each synthetic photo record, since no real photo file is listed by the agent.
     */
    private static final int ESTIMATED_PHOTO_SIZE = 100000;

    // Keyed by device file name
    private final HashMap<String, DownloadFileData> fileData = new HashMap<>();

    // DownloadFileData whose file name contains an extension (e.g. '.mp4') are the children of the
    // DownloadVideoFileGroup associated with the file name before the extension (e.g. for file name 'v1.mp4',
    // the file group base name is 'v1')
    private final HashMap<String, DownloadVideoFileGroup> videoGroupByBaseFileName = new HashMap<>();
    /**
     * Filled by strict hookup; a recording is removed here once cleanup empties its last video
     * group.
     */
    private final HashMap<UUID, DownloadRecordingGroup> recordingByUuid = new HashMap<>();

    /**
     * Recording with the latest end time passed to maybeUpdateMostRecentRecording; cleared by
     * clear or when its recording loses its last video group.
     */
    DownloadRecordingGroup mostRecentRecording;
    /**
     * Recomputed on every updateCurrentRecording call; non-null only while the current instant is
     * before recordingExpiryTime.
     */
    DownloadRecordingGroup currentRecording;

    /**
     * Last recording state seen; starts false, so a first call reporting not-recording still
     * records a stop time.
     */
    private boolean deviceIsRecording;
    private Instant deviceStoppedRecordingTime;
    private Instant recordingExpiryTime;
    /**
     * Null until the first updateFileDataFromAgentRecords call, then replaced on each call.
     */
    private TimeRangeFilter timeRangeFilter;

    /**
     * Runs over the live map values, so the action must not add or remove entries or the iteration
     * may throw ConcurrentModificationException.
     */
    public void apply(Consumer<DownloadFileData> action) {
        fileData.values().forEach(fd -> action.accept(fd));
    }

    /**
     * Identity comparison against the recording chosen by the last updateCurrentRecording.
     */
    public boolean isCurrentRecording(DownloadRecordingGroup recordingGroup) {
        return recordingGroup == currentRecording;
    }

    /**
     * Replaces only on a strictly later end time, so on equal end times the earlier-registered
     * recording stays; endTime must not be null.
     */
    public void maybeUpdateMostRecentRecording(DownloadRecordingGroup recordingGroup, Instant endTime) {
        if (mostRecentRecording == null || endTime.isAfter(mostRecentRecording.getEndTime())) {
            mostRecentRecording = recordingGroup;
        }
    }

    public boolean isCurrentRecordingBookmarked() {
        return currentRecording != null && currentRecording.isPrioritisedAndBookmarked();
    }

    /**
     * Only media entries with both a start timestamp and an end time are added; the end Instant is
     * converted to Date.
     */
    private void initialiseTimeRangeFilter() {
        timeRangeFilter = new TimeRangeFilter();
        fileData.values().stream()
                .filter(fd -> fd.getFileType().isMedia() && fd.getStartTimestamp() != null && fd.getEndTime() != null)
                .forEach(fd -> timeRangeFilter.addEntry(fd.getStartTimestamp(), Date.from(fd.getEndTime())));
    }

    public TimeRangeFilter getTimeRangeFilter() {
        return timeRangeFilter;
    }

    // Removes entries whose device file is no longer listed; while a download is in progress only entries
    // that allow it are removed
    public void garbageFileRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean downloadInProgress) {
        // Names currently listed by the agent; entries absent from this set are candidates for
        // removal.
        HashSet<String> fileNames = new HashSet<>();

        for (ExternalAgentFileAdto fileRecord : fileRecords) {
            fileNames.add(fileRecord.deviceFile);
        }

        Iterator<DownloadFileData> it = fileData.values().iterator();

        while (it.hasNext()) {
            DownloadFileData entry = it.next();

            // Example: with downloadInProgress true, a missing entry whose
            // canRemoveWhileDownloadInProgress is false is kept and retried on a later call.
            if (!fileNames.contains(entry.getSourceDeviceFileName()) && (!downloadInProgress || entry.canRemoveWhileDownloadInProgress())) {
                cleanupGarbagedFileData(entry);
                // Removal through the iterator keeps the HashMap iteration valid after cleanup has
                // run.
                it.remove();
            }
        }
    }

    /**
     * Unwinds links bottom-up: the entry leaves its video group; an emptied group leaves the
     * base-name map and its recording; an emptied recording leaves the UUID map and both recording
     * pointers. Entries without a group need no unwinding.
     */
    private void cleanupGarbagedFileData(DownloadFileData data) {
        if (data.fileGroup != null) {
            DownloadVideoFileGroup vfg = data.fileGroup;

            vfg.remove(data);

            if (vfg.getFiles().isEmpty()) {
                if (vfg.baseFileName != null) {
                    videoGroupByBaseFileName.remove(vfg.baseFileName);
                }

                DownloadRecordingGroup recording = vfg.getRecording();

                if (recording != null) {
                    recording.getVideos().remove(vfg);

                    if (recording.getVideos().isEmpty()) {
                        if (recordingByUuid != null) {
                            recordingByUuid.remove(recording.getUuid());
                        }

                        // Pointers are cleared so later calls don't act on a recording no entry
                        // belongs to.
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

    /**
     * Resets the maps and both recording pointers only; recording state, stop time, expiry time
     * and the time-range filter keep their values.
     */
    public void clear() {
        fileData.clear();
        videoGroupByBaseFileName.clear();
        recordingByUuid.clear();
        mostRecentRecording = null;
        currentRecording = null;
    }

    public boolean isEmpty() {
        return fileData.isEmpty();
    }

    /**
     * Lists stay null, not empty, when nothing was added to them.
     */
    public static class FileDataUpdateResult {
        public List<String> fileNamesToSaveAsBookmarked;
        public List<DownloadBatch.DownloadBatchEntry> downloadsToPrioritise;
        /**
         * Set when at least one restartDownload call returned true.
         */
        public boolean awaitingDownloadRestart;
    }

    public void updateFileDataFromAgentRecords(Collection<ExternalAgentFileAdto> fileRecords,
                                               boolean laxRecordingUuidMode,
                                               boolean deviceIsRecording, boolean deviceIsDocked) {
        // In strict mode new entries are already linked inside this call; lax linking needs the
        // whole batch, so it runs afterwards.
        boolean newRecords = createOrUpdateRecords(fileRecords, laxRecordingUuidMode);

        // Skipped when the batch held no new device file names, since existing links would not
        // change.
        if (newRecords && laxRecordingUuidMode) {
            hookupFileGroupAndRecordingLax();
        }

        // Runs after linking so the recording pointers reflect the new groups, then the filter is
        // rebuilt from the updated entries.
        updateCurrentRecording(deviceIsRecording, deviceIsDocked);
        initialiseTimeRangeFilter();
    }

    /**
     * Returns true if any device file name was new. Existing entries get the fresh record; a name
     * repeated in one batch is created once, then updated.
     */
    private boolean createOrUpdateRecords(Collection<ExternalAgentFileAdto> fileRecords, boolean laxRecordingUuidMode) {
        boolean newRecords = false;

        for (ExternalAgentFileAdto fileRecord : fileRecords) {
            String deviceFile = fileRecord.deviceFile;

            DownloadFileData data = fileData.get(deviceFile);

            if (data == null) {
                data = new DownloadFileData(fileRecord);
                newRecords = true;

                fileData.put(deviceFile, data);

                if (!laxRecordingUuidMode) {
                    hookupFileGroupAndRecordingStrict(data);
                }
            } else {
                data.setFileRecord(fileRecord);
            }
        }

        return newRecords;
    }

    /**
     * Entries that are not new may restart their download and act on bookmarks only when those
     * changed; new entries always get the bookmark check and prioritisation pass.
     */
    public FileDataUpdateResult checkForDownloadRestartsAndBookmarkChanges(boolean restartVolatileFileDownloads,
                                                                            boolean downloadsActive,
                                                                            FileDownloadMode downloadMode,
                                                                            boolean imagesOnly) {
        FileDataUpdateResult result = new FileDataUpdateResult();

        for (DownloadFileData data : topLevel()) {
            if (!data.isNew()) {
                if (data.isDownloadRestartRequired(restartVolatileFileDownloads)) {
                    // restartDownload is told whether the file size changed; when it returns
                    // false, the entry instead regenerates its local name and accepts the new
                    // size.
                    if (data.restartDownload(data.hasFileSizeChanged(), downloadsActive)) {
                        result.awaitingDownloadRestart = true;
                    } else {
                        data.regenerateLocalFileName();
                        data.acceptNewFileSizeChange();
                    }
                }

                if (data.updatePostBookmarksIfChanged()) {
                    // A running download gets the new post-bookmark offset only if the offset is
                    // non-null and an entry for the download exists.
                    if (data.getPostBookmarkOffset() != null && data.isDownloadActive() && data.getDownloadEntry() != null) {
                        data.getDownloadEntry().getDownload().setPostBookmark(data.getPostBookmarkOffset());
                    }

                    prioritiseAndBookmarkFileGroup(data, downloadMode, imagesOnly, result);
                }
            } else {
                // The change flag is ignored here because new entries always go through
                // prioritisation.
                data.updatePostBookmarksIfChanged();

                prioritiseAndBookmarkFileGroup(data, downloadMode, imagesOnly, result);
            }
        }

        return result;
    }

    /**
     * If the recording's setPrioritisedAndBookmarked returns true, every group in it not yet
     * prioritised is processed; otherwise, including when there is no recording, only this entry's
     * group is.
     */
    private void prioritiseAndBookmarkFileGroup(DownloadFileData data, FileDownloadMode downloadMode, boolean imagesOnly,
                                                FileDataUpdateResult result) {
        if (data.shouldPrioritiseFileGroup()) {
            DownloadVideoFileGroup fileGroup = data.getVideoFileGroup();

            if (fileGroup.getRecording() != null && fileGroup.getRecording().setPrioritisedAndBookmarked()) {
                for (DownloadVideoFileGroup fg : fileGroup.getRecording().getVideos()) {
                    if (!fg.isPrioritisedAndBookmarked()) {
                        doPrioritiseAndBookmarkFileGroup(fg, downloadMode, imagesOnly, result);
                    }
                }
            } else {
                doPrioritiseAndBookmarkFileGroup(fileGroup, downloadMode, imagesOnly, result);
            }
        }
    }

    /**
     * Marks the group, then for each file recomputes its disposition as prioritised, lets it start
     * a download it had ignored, and collects running downloads and media files whose bookmarked
     * state changed.
     */
    private void doPrioritiseAndBookmarkFileGroup(DownloadVideoFileGroup fileGroup, FileDownloadMode downloadMode,
                                                  boolean imagesOnly, FileDataUpdateResult result) {

        fileGroup.setPrioritisedAndBookmarked();

        for (DownloadFileData data : fileGroup.getFiles()) {
            // Read before maybeInitiateIgnoredDownload, so a download started by that call is not
            // added to downloadsToPrioritise.
            boolean stillDownloading = data.isDownloadActive();

            DownloadModeFileDisposition downloadDisposition = DownloadModeFileDisposition.fromDownloadMode(
                    downloadMode, data.getFileType(), true, imagesOnly);

            data.maybeInitiateIgnoredDownload(downloadDisposition);

            if (stillDownloading && data.getDownloadEntry() != null) {
                if (result.downloadsToPrioritise == null) {
                    result.downloadsToPrioritise = new ArrayList<>();
                }

                result.downloadsToPrioritise.add(data.getDownloadEntry());
            }

            if (data.isMedia() && data.maybeUpdateBookmarkedRecordingState()) {
                if (result.fileNamesToSaveAsBookmarked == null) {
                    result.fileNamesToSaveAsBookmarked = new ArrayList<>();
                }

                // The local file name is saved, not the device file name.
                result.fileNamesToSaveAsBookmarked.add(data.getLocalFileName());
            }
        }
    }

    /**
     * Example: most recent recording ended at second 1000; device undocked and recording gives
     * cutoff 1960. If it stopped at second 1002, the cutoff becomes min(1960, 1007) = 1007. A
     * docked device never has a current recording.
     */
    private void updateCurrentRecording(boolean deviceIsRecording, boolean deviceIsDocked) {
        if (deviceIsRecording != this.deviceIsRecording) {
            this.deviceIsRecording = deviceIsRecording;

            if (!deviceIsRecording) {
                deviceStoppedRecordingTime = DateUtil.getInstant();
            }
        } else if (!deviceIsRecording && deviceStoppedRecordingTime == null) {
            deviceStoppedRecordingTime = DateUtil.getInstant();
        }

        // Cleared on every call so a recording past its cutoff does not stay current.
        currentRecording = null;
        recordingExpiryTime = null;

        if (!deviceIsDocked && mostRecentRecording != null) {
            Instant cutoff = mostRecentRecording.getEndTime().plusSeconds(MAX_SECS_BETWEEN_RECORDING_FILES);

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

    // Adds a synthetic photo entry to the video's file group for each non-post photo bookmark
    public boolean addSyntheticPhotoEntries(DownloadFileData videoData, VideoFile mediaFile) {

        // AtomicBoolean lets the lambda below report that a photo was added, since it cannot
        // assign a local.
        AtomicBoolean isPhotoAdded = new AtomicBoolean(false);

        // Requires a non-empty bookmark config, more than one second of duration and a video
        // track.
        if (!StringUtil.isEmpty(mediaFile.getBookmarkConfig())
                && mediaFile.getDurationInSeconds() > 1 && mediaFile.hasVideo()) {

            // Choose a base file name for synthetic photos matching the base name used if constructing video entries:
            //    - In the case of a video file, we use the file name (without the extension).
            String baseVideoName = getVideoFileGroupKey(videoData);

            List<VideoBookmarkConfig> bookmarks = VideoBookmarkConfig.fromJson(mediaFile.getBookmarkConfig());
            // Keeps bookmarks with photo true and post not true. Example: base "v1", offset 1500
            // gives device name "v1_1500.jpg", estimated size and a random recording UUID; it
            // joins the video's group and replaces any entry of that name.
            bookmarks.stream()
                    .filter(f -> (f.post == null || !f.post) && (f.photo != null && f.photo))
                    .forEach(b -> {
                        ExternalAgentFileAdto photoFile = new ExternalAgentFileAdto();
                        photoFile.deviceFile = baseVideoName + "_" + b.offsetMs + ".jpg";
                        photoFile.size = ESTIMATED_PHOTO_SIZE;
                        photoFile.operator = new DeviceOperatorMetadata(mediaFile.getOperator());
                        photoFile.recordingUuid = UUID.randomUUID().toString();

                        DownloadFileData photoData = new DownloadFileData(photoFile);
                        photoData.setupSyntheticPhoto(b.offsetMs, mediaFile, videoData);

                        videoData.fileGroup.add(photoData);

                        fileData.put(photoFile.deviceFile, photoData);
                        isPhotoAdded.set(true);
                    });
        }

        return isPhotoAdded.get();
    }

    /**
     * Media and sidecar entries share a group by base name; others get a group of their own. A
     * group without a recording joins the recording for the entry's UUID, if it has one.
     */
    private void hookupFileGroupAndRecordingStrict(DownloadFileData data) {
        String videoFileGroupKey = getVideoFileGroupKey(data);

        DownloadVideoFileGroup fileGroup;
        if (videoFileGroupKey != null) {
            fileGroup = videoGroupByBaseFileName.computeIfAbsent(videoFileGroupKey,
                    id -> new DownloadVideoFileGroup(id));
        } else {
            fileGroup = new DownloadVideoFileGroup(null);
        }

        fileGroup.add(data);

        if (data.fileGroup.getRecording() == null) {
            UUID recordingUuid = data.getRecordingUuid();

            if (recordingUuid != null) {
                DownloadRecordingGroup group = recordingByUuid.computeIfAbsent(recordingUuid,
                        id -> new DownloadRecordingGroup(this, id));

                group.add(data.fileGroup);
            }
        }
    }

    // Groups files by recording UUID and consecutive index within the recording.
    // Files without a recording UUID and without a file group get a file group of their own.
    private void hookupFileGroupAndRecordingLax() {
        // Entries without a UUID that lack a group get a new unnamed group with no recording.
        List<DownloadFileData> filesInRecordings = new ArrayList<>();

        for (DownloadFileData fd : fileData.values()) {
            if (fd.getRecordingUuid() != null) {
                filesInRecordings.add(fd);
            } else {
                if (fd.fileGroup == null) {
                    new DownloadVideoFileGroup(null).add(fd);
                }
            }
        }

        if (filesInRecordings.isEmpty()) {
            return;
        }

        // Sorting by UUID, then index, makes each recording's files contiguous and in order.
        filesInRecordings.sort((a, b) -> {
            int c = a.getRecordingUuid().compareTo(b.getRecordingUuid());

            if (c != 0) {
                return c;
            } else {
                return Integer.compare(a.getIndexInRecording(), b.getIndexInRecording());
            }
        });

        DownloadFileData last = filesInRecordings.get(0);
        int firstIndex = 0;
        boolean fileGroupMissing = last.fileGroup == null;

        for (int i = 1; i < filesInRecordings.size(); i++) {
            DownloadFileData data = filesInRecordings.get(i);

            // A run ends on a new UUID, or on an index gap after a non-prerecording file. Example:
            // same UUID, indexes 3, 4, 6, none prerecording, gives runs [3, 4] and [6].
            if (!data.getRecordingUuid().equals(last.getRecordingUuid()) ||
                    (!last.isPrerecording() && data.getIndexInRecording() != last.getIndexInRecording() + 1)) {
                // Runs where every file already has a group are left as they are.
                if (fileGroupMissing) {
                    hookupLaxFileGroupAndRecording(filesInRecordings.subList(firstIndex, i));
                }

                firstIndex = i;
                // The new run's first file is checked for a missing group just below.
                fileGroupMissing = false;
            }

            last = data;

            if (data.fileGroup == null) {
                fileGroupMissing = true;
            }
        }

        // The last run is never closed inside the loop, so it is handled here.
        if (fileGroupMissing) {
            hookupLaxFileGroupAndRecording(filesInRecordings.subList(firstIndex, filesInRecordings.size()));
        }
    }

    /**
     * Reuses the first recording found among the run's files, else makes one with the first file's
     * UUID. Each non-prerecording file closes a group, so preceding prerecording files join it;
     * trailing prerecording files form a final group.
     */
    private void hookupLaxFileGroupAndRecording(List<DownloadFileData> recordingFiles) {
        DownloadRecordingGroup recordingGroup = null;

        for (DownloadFileData fd : recordingFiles) {
            if (fd.fileGroup == null || fd.fileGroup.getRecording() == null) {
                continue;
            }

            recordingGroup = fd.fileGroup.getRecording();
            break;
        }

        if (recordingGroup == null) {
            recordingGroup = new DownloadRecordingGroup(this, recordingFiles.get(0).getRecordingUuid());
        }

        List<DownloadFileData> newGroupFiles = new ArrayList<>();
        DownloadVideoFileGroup group = null;

        for (DownloadFileData fd : recordingFiles) {
            if (fd.fileGroup != null) {
                // A file that already has a group makes its group the one the pending files join.
                group = fd.fileGroup;
            } else {
                newGroupFiles.add(fd);
            }

            if (!fd.isPrerecording()) {
                addFilesToGroup(newGroupFiles, group, recordingGroup);
                newGroupFiles.clear();
                group = null;
            }
        }

        addFilesToGroup(newGroupFiles, group, recordingGroup);
    }

    /**
     * Does nothing on an empty list; an existing group is reused and not added to the recording
     * again, while a new group is.
     */
    private void addFilesToGroup(List<DownloadFileData> newGroupFiles, DownloadVideoFileGroup existingGroup,
                                 DownloadRecordingGroup recordingGroup) {
        if (!newGroupFiles.isEmpty()) {
            DownloadVideoFileGroup group = existingGroup != null ? existingGroup : new DownloadVideoFileGroup(null);

            for (DownloadFileData gf : newGroupFiles) {
                group.add(gf);
            }

            if (existingGroup == null) {
                recordingGroup.add(group);
            }
        }
    }

    /**
     * Example: "v1.mp4" gives "v1", "a.b.mp4" gives "a", no dot gives the whole name; null for
     * non-media, non-sidecar files.
     */
    private String getVideoFileGroupKey(DownloadFileData data) {
        if (!data.getFileType().isMedia() && !data.getFileType().isSideCar()) {
            return null;
        }

        int dot = data.getImportFileName().indexOf('.');

        if (dot == -1) {
            return data.getImportFileName();
        } else {
            return data.getImportFileName().substring(0, dot);
        }
    }

    /**
     * Linear scan returning a new list on each call.
     */
    public List<DownloadFileData> getFilesInState(DownloadFileState state) {
        List<DownloadFileData> result = new ArrayList<>();

        for (DownloadFileData fd : fileData.values()) {
            if (fd.getState() == state) {
                result.add(fd);
            }
        }

        return result;
    }

    public List<DownloadFileData> getFilesAwaitingDownload() {
        return getFilesAwaitingDownload(false);
    }

    /**
     * With forcedOnly, only entries with a force offload request remain; Stream.toList returns an
     * unmodifiable list.
     */
    public List<DownloadFileData> getFilesAwaitingDownload(boolean forcedOnly) {
        List<DownloadFileData> allPendingFiles = getFilesInState(DownloadFileState.AWAITING_DOWNLOAD);

        if (!forcedOnly) {
            return allPendingFiles;
        } else {
            return allPendingFiles.stream().filter(DownloadFileData::isForceOffloadRequested).toList();
        }
    }

    public List<DownloadFileData> getFilesWithPendingUploadCommands() {
        return getFilesInState(DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD);
    }

    /**
     * Null when no entry awaits deletion; otherwise the result, whose file list may still be null.
     */
    public FilesReadyForDeletion getFilesReadyForDeletion() {
        for (DownloadFileData fd : fileData.values()) {
            if (fd.isAwaitingDeletion()) {
                return computeFilesReadyForDeletion();
            }
        }

        return null;
    }

    /**
     * filesToDelete is null when nothing can go now. recordingExpiryTime is set only when, with
     * nothing deletable now, the current recording would be once expired, telling the caller when
     * to check again.
     */
    public class FilesReadyForDeletion {
        public List<DownloadFileData> filesToDelete;
        public Instant recordingExpiryTime;
    }

    private FilesReadyForDeletion computeFilesReadyForDeletion() {

        FilesReadyForDeletion result = new FilesReadyForDeletion();

        // Memo maps compute each group's and recording's readiness once per call; a group in a
        // recording takes its recording's answer.
        HashMap<DownloadVideoFileGroup, Boolean> groupDeletable = new HashMap<>();
        HashMap<DownloadRecordingGroup, Boolean> recordingDeletable = new HashMap<>();

        for (DownloadFileData fd : fileData.values()) {
            if (fd.isAwaitingDeletion() && groupDeletable.computeIfAbsent(fd.fileGroup, fg -> {
                if (fg.getRecording() != null) {
                    return recordingDeletable.computeIfAbsent(fg.getRecording(), rec -> rec.isReadyForDeletion());
                } else {
                    return fg.isReadyForDeletion();
                }
            })) {
                if (result.filesToDelete == null) {
                    result.filesToDelete = new ArrayList<>();
                }

                result.filesToDelete.add(fd);
            }
        }

        // Only consulted when nothing is deletable now.
        if (result.filesToDelete == null && currentRecording != null && currentRecording.wouldBeReadyForDeletionIfRecordingExpired()) {
            result.recordingExpiryTime = recordingExpiryTime;
        }

        return result;
    }

    public boolean hasDeletingFileData() {
        for (DownloadFileData fd : fileData.values()) {
            if (fd.isDeleting()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasAnyMediaFiles() {
        return fileData.values().stream().anyMatch(fd -> fd.getFileType().isMedia());
    }

    /**
     * Logs only when a previous mode exists. Returns true at the first entry whose disposition
     * change is reported, leaving later entries unchecked.
     */
    public boolean downloadModeChanged(boolean downloading, FileDownloadMode downloadMode, FileDownloadMode newDownloadMode,
                                       boolean imagesOnly) {
        if (downloadMode != null) {
            LOG.info("Download policy changed from %s to %s", downloadMode, newDownloadMode);
        }

        for (DownloadFileData fd : all()) {
            DownloadModeFileDisposition downloadDisposition = DownloadModeFileDisposition.fromDownloadMode(
                    newDownloadMode, fd.getFileType(), fd.fileGroup.isPrioritisedAndBookmarked(), imagesOnly);

            if (fd.downloadDispositionChanged(downloadDisposition, downloading)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Live view of the map values, while all returns a copy that stays valid if entries are added
     * or removed during iteration.
     */
    public Iterable<DownloadFileData> topLevel() {
        return fileData.values();
    }

    public Iterable<DownloadFileData> all() {
        return new ArrayList<>(fileData.values());
    }

    public void ignoreAllFiles() {
        for (DownloadFileData data : all()) {
            data.setIgnored();
        }
    }

    /**
     * Locks the map while marking, with the given username, each entry awaiting download that has
     * no force offload request yet.
     */
    public void requestForceOffloadForData(String triggeredByUsername) {
        synchronized (fileData) {
            getFilesAwaitingDownload().stream().filter(data -> !data.isForceOffloadRequested())
                    .forEach(data -> data.setForceOffloadTriggeredByUsername(triggeredByUsername));
        }
    }
}
