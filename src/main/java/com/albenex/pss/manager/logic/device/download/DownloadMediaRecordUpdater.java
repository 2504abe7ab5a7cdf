/*
 * Sorts newly reported device file records into deletion, ignore or download states, and queues
 * the database work for media saves and bookmark flags instead of doing it at once.
 * processNewMediaRecords walks the store's top-level entries and sends each new one through a
 * fixed order of checks, using the disposition derived from the download mode. Media records get a
 * queued action that saves a video file record and may mark the entry as already downloaded.
 * Queued actions collect through addSaveFileAction and run only when complete hands them to the
 * ActionExecutor as one task, so complete must follow the processing and bookmark calls.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.videos.VideoFileUpdateNotifier;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadMediaRecordUpdater
{
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ExternalAgentDeviceController eadc;
    private final DeviceController dc;
    private final ActionExecutor executor;
    private final String autoDeleteFootageUserPrefix;
    /**
     * Created on the first queued action; while it stays null, complete submits nothing to the
     * executor.
     */
    private List<Runnable> saveFileActions;

    public DownloadMediaRecordUpdater(Logic logic, ExternalAgentDeviceController eadc,
            String autoDeleteFootageUserPrefix, ActionExecutor executor)
    {
        this.logic = logic;
        this.eadc = eadc;
        this.dc = eadc.getController();
        this.executor = executor;
        this.autoDeleteFootageUserPrefix = autoDeleteFootageUserPrefix;
    }

    public void addSaveFileAction(Runnable action)
    {
        if (saveFileActions == null) {
            saveFileActions = new ArrayList<>();
        }
        saveFileActions.add(action);
    }

    /**
     * The captured list is run as a single named task, so actions execute in the order they were
     * added.
     */
    public void complete()
    {
        if (saveFileActions != null) {
            final List<Runnable> sfa = saveFileActions;
            executor.execute("save file", () -> sfa.forEach(Runnable::run));
        }
    }

    /**
     * Each name gets its own queued action, so no bookmark flag is written until complete runs; a
     * null list queues nothing.
     */
    public void saveFileNamesAsBookmarked(List<String> fileNamesToSaveAsBookmarked)
    {
        if (fileNamesToSaveAsBookmarked != null) {
            fileNamesToSaveAsBookmarked.forEach(localFileName -> {
                addSaveFileAction(() -> {
                    setVideoFileInBookmarkedRecording(dc.getDevice(), localFileName);
                });
            });
        }
    }

    /**
     * Only top-level entries flagged new are handled, and each is acknowledged through
     * acceptNewFileSizeChange before it is classified.
     */
    public void processNewMediaRecords(DownloadFileDataStore fileStore, FileDownloadMode downloadMode)
    {
        for (DownloadFileData data : fileStore.topLevel()) {
            if (data.isNew()) {
                data.acceptNewFileSizeChange();

                processNewMediaFileRecord(fileStore, data, downloadMode);
            }
        }
    }

    /**
     * The checks run in a fixed order and the first match wins: zero length with no elements,
     * auto-delete operator for media, DELETE disposition, non-media multi-file, IGNORE
     * disposition, then download handling. For example, a zero-length single file is marked for
     * deletion even when the mode would give IGNORE.
     */
    private void processNewMediaFileRecord(DownloadFileDataStore fileStore, DownloadFileData data,
            FileDownloadMode downloadMode)
    {
        final ExternalAgentFileAdto fileRecord = data.getFileRecord();
        // May be null; fromDownloadMode treats only Boolean.TRUE as images-only.
        final Boolean imagesOnly = logic.getInitSettings().isWirelessOffloadImagesOnly();

        final DownloadModeFileDisposition disposition = DownloadModeFileDisposition.fromDownloadMode(
                downloadMode, data.getFileType(),
                data.getVideoFileGroup().isPrioritisedAndBookmarked(),
                imagesOnly);

        // A record with a non-null elements list is multi-file, so it is not deleted here even
        // when its size is zero.
        if (fileRecord.size == 0L && (fileRecord.elements == null)) {
            LOG.warn("DEV %s auto deleting zero length file %s", dc.getDid(),
                    fileRecord.importFile);
            data.setAwaitingDeletion("size=0");
        } else if (data.isMedia() && isAutoDeleteFootageUser(fileRecord.operator,
                dc.getAssignedOperator())) {
            LOG.warn("DEV %s auto deleting file %s", dc.getDid(), fileRecord.importFile);
            data.setAwaitingDeletion("auto delete footage user");
        } else if (disposition == DownloadModeFileDisposition.DELETE) {
            data.setAwaitingDeletion("streaming-only device");
        } else if (!data.isMedia() && (fileRecord.elements != null)) {
            LOG.warn("DEV %s ignoring non-media multi-file %s", dc.getDid(), fileRecord.importFile);
            data.setIgnored();
        } else if (disposition == DownloadModeFileDisposition.IGNORE) {
            data.setIgnored();
        } else {
            // Starts true and is cleared by the branches that already settle the entry's state, so
            // only the remaining cases end in setAwaitingDownload.
            boolean wantDownload = true;
            if (eadc.getDeviceType().shouldDeleteWithoutDownload(data.getDeviceFileName())) {
                wantDownload = false;
                data.setAwaitingDeletion("pointless device file");
            } else if (data.getFileType().isMedia()) {
                // Duration ticks are divided by 90 to get milliseconds, with integer truncation:
                // 900000 ticks give an end 10000 ms after the start, and 899 ticks give 9 ms. The
                // end time is null if either field is missing.
                final Date endTimestamp =
                        (fileRecord.startTimestamp != null) && (fileRecord.durationInTicks != null)
								? new Date(fileRecord.startTimestamp.getTime() + (fileRecord.durationInTicks / 90L))
								: null;

                // Runs later on the executor, not now, and reads the entry and the store at that
                // time; null record fields are passed as 0 or false.
                addSaveFileAction(() -> {
                    final VideoFileUpdater videoFileUpdater =
                            logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);

                    final VideoFile vf = videoFileUpdater.saveForExternalAgent(dc.getDevice(),
                            data.getLocalFileName(), data.getImportFileName(),
                            data.isMultiFile(),

                            dc.getAssignedOperator(), fileRecord.operator,
                            fileRecord.startTimestamp, endTimestamp, null,

                            fileRecord.durationInTicks == null
									? 0L
									: fileRecord.durationInTicks,
                            fileRecord.preRecording == null
									? false
									: fileRecord.preRecording,
                            fileRecord.cfgPreRecordSecs == null
									? 0
									: fileRecord.cfgPreRecordSecs,
                            fileRecord.getRecordingUuid(),
                            fileRecord.fileIndex == null
									? 0
									: fileRecord.fileIndex,
                            data.getVideoFileGroup().isPrioritisedAndBookmarked(),
                            null,
                            fileRecord.isRoutineRecording());

                    // The group's bookmark flag was already given to the save, so the entry is
                    // marked only after that save returns.
                    if (data.getVideoFileGroup().isPrioritisedAndBookmarked()) {
                        data.setBookmarkSaved();
                    }

                    // good content is treated as already downloaded
                    if (vf.isContentOkay()) {
                        // Synthetic photo entries are added to the store before the entry is
                        // marked downloaded.
                        fileStore.addSyntheticPhotoEntries(data, vf);
                        data.setFileAlreadyDownloaded();
                    }
                });
            } else {
                // The listed types are downloaded whatever their flags; any other non-media type
                // is decided by the flag bits below.
                switch (data.getFileType()) {
                case PSS_EVENT_LOG:
                case PSS_DEBUG_STATE:
                case MOBILE_APP_INCIDENT:
                case COMPANION_APP_META:
                case GPS_LOG:
                case GPS_DB_FIX:
                case CSX_BOOKMARKS:
                case POWER_LOG:
                case PSS_FIELD_TRIP:
                    // Always download
                    break;
                default:
                    // Bit 1 clear means no download, and bit 2 then chooses between deletion and
                    // treating the file as downloaded. Flags 2 give deletion, flags 0 give
                    // setDownloaded, and flags 1 or 3 leave wantDownload true.
                    if ((fileRecord.flags & 1) == 0) {
                        wantDownload = false;

                        if ((fileRecord.flags & 2) != 0) {
                            data.setAwaitingDeletion("delete unknown file type");
                        } else {
                            data.setDownloaded();
                        }
                    }
                }
            }

            if (wantDownload) {
                data.setAwaitingDownload();
            }
        }
    }

    /**
     * A null prefix turns the check off. The record's own operator takes precedence, so a record
     * operator with a null name gives false without consulting the assigned operator.
     */
    private boolean isAutoDeleteFootageUser(DeviceOperatorMetadata operator,
            PssUserOrGroup assignedOperator)
    {
        if (autoDeleteFootageUserPrefix == null) {
            return false;
        }
        if (operator != null) {
            return operator.getName() != null
							&& operator.getName().startsWith(autoDeleteFootageUserPrefix);
        } else if (assignedOperator != null) {
            return assignedOperator.getUsername().startsWith(autoDeleteFootageUserPrefix);
        }
        return false;
    }

    /**
     * Converts the device name to its local name for the lookup, and does the read and save while
     * holding the device's video-file lock from threadLocker.
     */
    protected void setVideoFileInBookmarkedRecording(Device device, String name)
    {
        final String localName = DownloadFileName.fromDeviceFileName(name);

        synchronized (logic.threadLocker().getLockForDeviceVideoFiles(device)) {
            final EntityRepositoryFactory entityRepositoryFactory =
                    logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);

            try (VideoFileRepository repo = entityRepositoryFactory
                    .create(VideoFileRepository.class)) {

                final VideoFile videoFile = repo.find(device, localName, true, false);

                // An existing bookmark config is never overwritten. When content is not okay, the
                // config is set on the in-memory object only and is not saved.
                if (videoFile != null && videoFile.getBookmarkConfig() == null) {
                    videoFile.setBookmarkConfig(VideoBookmarkConfig.BOOKMARKED_RECORDING);

                    // only save and notify for a video file with good content
                    if (videoFile.isContentOkay()) {
                        repo.initialise(videoFile);

                        final VideoFileUpdateNotifier updateNotifier =
                                logic.dependencyResolver().getInstanceOf(VideoFileUpdateNotifier.class);

                        // The notification is registered as a save callback before saveChanges, so
                        // listeners hear of the update through the save.
                        repo.onSaveChanges(() -> {
                            updateNotifier.notifyOfUpdated(videoFile);
                        });

                        repo.saveChanges();
                    }
                }
            }
        }
    }

    /**
     * Decides where the deferred save task runs; the name passed is only a label for the task.
     */
    public interface ActionExecutor
    {
        void execute(String name, Runnable action);
    }
}
