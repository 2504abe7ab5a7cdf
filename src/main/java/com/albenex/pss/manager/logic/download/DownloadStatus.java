package com.albenex.pss.manager.logic.download;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;

/**
 * Snapshot of a device download shown in the device's status: state, file, progress of the file
 * and of the whole batch, and why it was paused or abandoned.
 */
public class DownloadStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Why a download was abandoned.
     */
    public enum AbandonCause {
        Cancelling,
        ConnectionFailed,
        ConnectionTerminated,
        CouldntAcquireLock,
        Deferred,
        Error,
        FileSpaceError,
        FileTooLarge,
        NoDiskSpace,
        Old,
        OthersFailed,
        RestartVolatile;

        /**
         * Whether the partly downloaded file may be kept (mothballed) to be resumed later: only
         * for causes that go away by themselves, such as a lost connection or a full or broken
         * file space. Cancelled, failed, too large or stale downloads are not kept.
         */
        /**
         * Whether the download starts again at once from the beginning instead of ending: only
         * when a kept partial download could not be restored.
         */
        public boolean canRestart() {
            return this == RestartVolatile;
        }

        public boolean canMothball() {
            switch (this) {
            case ConnectionFailed:
            case ConnectionTerminated:
            case Deferred:
            case FileSpaceError:
            case NoDiskSpace:
            case RestartVolatile:
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Why a download was paused.
     */
    public enum PauseCause {
        DelayedRetry,
        FilesystemFull,
        Mothballing,
        PrematureClose,
        Requested
    }

    private final DownloadState state;
    private final String remoteFilename;
    private final boolean queued;
    private final Integer percentDone;
    private final boolean analysing;
    private final boolean updatingDatabase;
    private final AbandonCause abandonCause;
    private final PauseCause pauseCause;
    private final Integer totalPercentDone;

    public DownloadStatus(DownloadState state, String remoteFilename, boolean queued, Integer percentDone, boolean analysing,
            boolean updatingDatabase, AbandonCause abandonCause, PauseCause pauseCause, Integer totalPercentDone) {
        this.state = state;
        this.remoteFilename = remoteFilename;
        this.queued = queued;
        this.percentDone = percentDone;
        this.analysing = analysing;
        this.updatingDatabase = updatingDatabase;
        this.abandonCause = abandonCause;
        this.pauseCause = pauseCause;
        this.totalPercentDone = totalPercentDone;
    }

    public DownloadState getState() {
        return state;
    }

    public String getRemoteFilename() {
        return remoteFilename;
    }

    public boolean isQueued() {
        return queued;
    }

    public Integer getPercentDone() {
        return percentDone;
    }

    public boolean isAnalysing() {
        return analysing;
    }

    public boolean isUpdatingDatabase() {
        return updatingDatabase;
    }

    public AbandonCause getAbandonCause() {
        return abandonCause;
    }

    public PauseCause getPauseCause() {
        return pauseCause;
    }

    public Integer getTotalPercentDone() {
        return totalPercentDone;
    }

    /**
     * Whether this status differs from the previous one in anything shown: state, file, queue,
     * analysis or database phase, causes, or whole percent figures.
     */
    public boolean updateRequired(DownloadStatus previous) {
        if (previous == null) {
            return true;
        }
        return previous.state != state
            || !ObjectUtil.areEqual(previous.remoteFilename, remoteFilename)
            || previous.queued != queued
            || previous.analysing != analysing
            || previous.updatingDatabase != updatingDatabase
            || previous.abandonCause != abandonCause
            || previous.pauseCause != pauseCause
            || !ObjectUtil.areEqual(previous.percentDone, percentDone)
            || !ObjectUtil.areEqual(previous.totalPercentDone, totalPercentDone);
    }

    /**
     * The device status text while downloading, with the file and its progress.
     */
    public String deviceStatusString(UiBundle.Accessor ui) {
        StringBuilder sb = new StringBuilder(ui.getString(UiBundle.Key.DeviceStatusDownloading));
        if (remoteFilename != null) {
            sb.append(' ').append(remoteFilename);
        }
        if (state != null && state != DownloadState.sDownloading) {
            sb.append(" (").append(state).append(')');
        } else if (analysing) {
            sb.append(" (analysing)");
        } else if (updatingDatabase) {
            sb.append(" (updating database)");
        } else if (queued) {
            sb.append(" (queued)");
        }
        if (percentDone != null) {
            sb.append(' ').append(percentDone).append('%');
        }
        return sb.toString();
    }

    /**
     * Downloading, or Error once the download has been abandoned.
     */
    public DeviceStatus.SimpleWebStatus getSimpleWebStatus() {
        if (state == DownloadState.sAbandoned) {
            return DeviceStatus.SimpleWebStatus.Error;
        }
        return DeviceStatus.SimpleWebStatus.Downloading;
    }

    @Override
    public String toString() {
        return "DownloadStatus{" + state + " " + remoteFilename + (queued ? " queued" : "") + " " + percentDone + "% total=" + totalPercentDone
            + (analysing ? " analysing" : "") + (updatingDatabase ? " updatingDb" : "")
            + (abandonCause != null ? " abandon=" + abandonCause : "") + (pauseCause != null ? " pause=" + pauseCause : "") + "}";
    }
}
