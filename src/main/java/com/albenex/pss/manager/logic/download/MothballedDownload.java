/*
 * Holds a suspended partial download, keyed by device and file name, and moves it through a
 * one-way state machine. From WAITING it either becomes RESTORED through tryRestore with a
 * matching size, or goes to RELEASING and then RELEASED. A release can be started by releaseAsync
 * or by the content record's pipe stopping on its own. Both paths converge on finishRelease, which
 * releases the file record, writes an abandon audit entry and runs every queued callback. State
 * changes happen under the object's monitor, while outside code is called without holding it.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;

import java.util.ArrayList;

/**
 * A partially downloaded file that has been suspended mid-download. It is either
 * restored, when the same file of the same size is downloaded again, or released,
 * which frees its stored data and logs the abandoned download to the audit log.
 */
public class MothballedDownload {
    private static final Log LOG = Log.makeLog();

    public enum State {
        WAITING,   // Waiting to be either restored or released
        RELEASING, // Being released but not completely done yet
        RESTORED,
        RELEASED
    }

    /**
     * Lookup key for a mothballed download. Equality and hash cover both device and file name, and
     * either may be null.
     */
    public static class MothballedDownloadKey {
        private Device device;
        private String fileName;

        public MothballedDownloadKey(Device device, String fileName) {
            this.device = device;
            this.fileName = fileName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((device == null) ? 0 : device.hashCode());
            result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MothballedDownloadKey other = (MothballedDownloadKey) obj;
            if (device == null) {
                if (other.device != null) {
                    return false;
                }
            } else if (!device.equals(other.device)) {
                return false;
            }
            if (fileName == null) {
                if (other.fileName != null) {
                    return false;
                }
            } else if (!fileName.equals(other.fileName)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "[device=" + device + ", fileName=" + fileName + "]";
        }
    }

    private final Logic logic;

    private State state = State.WAITING;
    private final MothballedDownloadKey key;
    private final long size;
    private DownloaderMothballedFileRecord fileRecord;
    private DownloaderMothballedContentRecord contentRecord;
    /**
     * Callbacks gathered while the download is RELEASING. finishRelease runs them after the state
     * becomes RELEASED.
     */
    private final ArrayList<Runnable> onReleased = new ArrayList<>();
    private StopWatch elapsedTime;
    private String remoteFileName;
    /**
     * Set only when releaseAsync starts the release. If the pipe stops by itself this stays null,
     * and the audit entry is written with a null reason.
     */
    private String releaseReason;

    /**
     * The pipe-stopped listener is registered only after construction, so the callback always sees
     * a fully built object.
     */
    public static MothballedDownload create(Logic logic, Device device,
                                     String fileName, String remoteFileName, long size,
                                     DownloaderMothballedFileRecord fileRecord,
                                     DownloaderMothballedContentRecord contentRecord,
                                     StopWatch elapsedTime) {
        MothballedDownload mothballedDownload = new MothballedDownload(logic, device, fileName, remoteFileName, size, fileRecord, contentRecord, elapsedTime);
        if (contentRecord != null) {
            contentRecord.setOnPipeStoppedListener(mothballedDownload::onDownloadPipeStopped);
        }
        return mothballedDownload;
    }

    private MothballedDownload(Logic logic, Device device,
                                  String fileName, String remoteFileName, long size,
                                  DownloaderMothballedFileRecord fileRecord,
                                  DownloaderMothballedContentRecord contentRecord,
                                  StopWatch elapsedTime) {
        // fileRecord is required; the check only runs when assertions are enabled.
        assert fileRecord != null;
        this.logic = logic;
        this.key = new MothballedDownloadKey(device, fileName);
        this.size = size;
        this.fileRecord = fileRecord;
        this.contentRecord = contentRecord;
        this.remoteFileName = remoteFileName;
        this.elapsedTime = elapsedTime;
    }

    public synchronized boolean isRestorable() {
        return state == State.WAITING;
    }

    public synchronized boolean isReleaseComplete() {
        return state == State.RELEASED;
    }

    /**
     * Succeeds only from WAITING and only on an exact size match. For example, a download
     * mothballed at 5,000 bytes asked to restore at 5,001 returns false and stays WAITING. Once
     * RESTORED, later release requests are ignored and their callbacks never run.
     */
    public synchronized boolean tryRestore(long size) {
        if (state == State.WAITING) {
            if (this.size == size) {
                state = State.RESTORED;
                return true;
            }
        }
        return false;
    }

    /**
     * The state captured under the lock decides the action. WAITING starts the release, and
     * RELEASING just queues the callback. RELEASED runs the callback at once on the caller's
     * thread, while RESTORED ignores the request. Only the first caller's reason is recorded.
     */
    public void releaseAsync(String releaseReason, Runnable onReleased) {
        State oldState;
        synchronized (this) {
            oldState = state;
            if (state == State.WAITING) {
                LOG.info("releasing mothballed download %s %s", getDevice(), getFileName());
                this.releaseReason = releaseReason;
                state = State.RELEASING;
            }
            if (state == State.RELEASING) {
                this.onReleased.add(onReleased);
            }
        }

        // Do not hold locks when calling at the mercy of other code

        switch(oldState) {
        case WAITING:
            // When stopIfRequired returns true, the release is left to the pipe-stopped listener,
            // which finishes it from RELEASING. When it returns false, the release finishes here.
            if (!contentRecord.stopIfRequired()) {
                finishRelease();
            }
            break;
        case RELEASED:
            onReleased.run();
            break;
        default:
            break;
        }

    }

    public MothballedDownloadKey getKey() {
        return key;
    }

    public DownloaderMothballedFileRecord getFileRecord() {
        return fileRecord;
    }

    public DownloaderMothballedContentRecord getContentRecord() {
        return contentRecord;
    }

    public Device getDevice() {
        return key.device;
    }

    public String getFileName() {
        return key.fileName;
    }

    public StopWatch getElapsedTime() {
        return elapsedTime;
    }

    public long getSpaceConsumed() {
        return contentRecord.getSpaceConsumed();
    }

    /**
     * A pipe stop while WAITING turns into a release by itself. A stop after RESTORED is ignored.
     */
    private void onDownloadPipeStopped() {
        boolean finish = false;
        synchronized (this) {
            switch (state) {
            case WAITING:
                LOG.info("mothballed download pipe stopped %s %s", getDevice(), getFileName());

                state = State.RELEASING;
                finish = true;
                break;

            case RELEASING:
                // This can happen if a release asked the pipe to stop
                finish = true;
                break;

            case RELEASED:
                LOG.error("Unexpected pipeStopped in state %s", state);
                break;

            default:
                break;
            }
        }
        if (finish) {
            finishRelease();
        }
    }

    /**
     * Failures in releasing the file record or writing the audit entry are logged and swallowed.
     * The state still becomes RELEASED and the callbacks still run.
     */
    private void finishRelease() {
        try {
            fileRecord.release();

            /*
             * Also log to the audit log.
             */
            AuditContext auditContext = DownloadImpl.makeAbandonAuditContext(
                remoteFileName,
                releaseReason,
                contentRecord.resumePoint,
                size,
                key.device,
                contentRecord.downloadTime,
                elapsedTime,
                null);
            logic.auditLogic().log(auditContext);

        } catch (Throwable t) {
            LOG.error(t, "Error cleaning up mothballed download %s %s", getDevice(), getFileName());
        }
        synchronized (this) {
            state = State.RELEASED;
        }
        // The state is already RELEASED at this point, so any later releaseAsync runs its own
        // callback directly instead of joining this list. A failing callback is logged and does
        // not stop the rest.
        for (Runnable r : onReleased) {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.error(t, "Error calling onReleased %s %s", getDevice(), getFileName());
            }
        }
    }

}
