/*
 * Gathers the DownloadFileData entries that share a base file name into one group. It tracks the
 * latest end time among them and passes each new maximum up to the owning recording group. It also
 * picks the highest-versioned companion-app metadata file.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.PssFileType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadVideoFileGroup
{
    final String baseFileName;
    private DownloadRecordingGroup recording;
    private boolean prioritisedAndBookmarked;
    private final List<DownloadFileData> files = new ArrayList<>();
    private Instant endTime;

    public DownloadVideoFileGroup(String baseFileName)
    {
        this.baseFileName = baseFileName;
    }

    public Collection<DownloadFileData> getFiles()
    {
        return files;
    }

    public Instant getEndTime()
    {
        return endTime;
    }

    public boolean isPrioritisedAndBookmarked()
    {
        return prioritisedAndBookmarked;
    }

    void setPrioritisedAndBookmarked()
    {
        this.prioritisedAndBookmarked = true;
    }

    public DownloadRecordingGroup getRecording()
    {
        return recording;
    }

    /**
     * Set this before adding files, because entries added while recording is null never push their
     * end time to it.
     */
    void setRecording(DownloadRecordingGroup recording)
    {
        this.recording = recording;
    }

    /**
     * Sets the entry's back-reference to this group. The end time only moves forward and null end
     * times are skipped: adding ends of 10:05 and then 10:02 keeps 10:05 and updates the recording
     * once.
     */
    void add(DownloadFileData fd)
    {
        fd.fileGroup = this;

        files.add(fd);

        final Instant endTime = fd.getEndTime();

        if (endTime != null) {
            if (this.endTime == null || endTime.isAfter(this.endTime)) {
                this.endTime = endTime;

                if (recording != null) {
                    recording.maybeUpdateEndTime(endTime);
                }
            }
        }
    }

    /**
     * Does not clear the entry's fileGroup reference or recompute endTime.
     */
    void remove(DownloadFileData fd)
    {
        files.remove(fd);
    }

    public String findCompanionAppMetadataFilename()
    {
        final DownloadFileData fd = getCompanionAppMetdataFile();

        return fd == null ? null : fd.getLocalFileName();
    }

    /**
     * The first metadata file found is kept unless a later one has a strictly higher version, so
     * ties keep the earliest in list order.
     */
    private DownloadFileData getCompanionAppMetdataFile()
    {
        DownloadFileData result = null;
        int resultVer = 0;

        for (DownloadFileData fd : files) {
            if (fd.getFileType() == PssFileType.COMPANION_APP_META) {
                final int ver = getMetadataFileVersion(fd.getImportFileName());

                if (result == null || ver > resultVer) {
                    result = fd;
                    resultVer = ver;
                }
            }
        }

        return result;
    }

    /**
     * Reads the text between the first and second dots as an integer. "a.3.json" gives 3, while
     * "a.json" and "a.x.json" both give 0.
     */
    private int getMetadataFileVersion(String name)
    {
        final int firstDot = name.indexOf('.');

        if (firstDot == -1) {
            return 0;
        } else {
            final int secondDot = name.indexOf('.', firstDot + 1);

            if (secondDot == -1) {
                return 0;
            } else {
                try {
                    return Integer.parseInt(name.substring(firstDot + 1, secondDot));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
    }

    /**
     * allMatch on an empty list is true, so a group with no files counts as ready for deletion.
     */
    public boolean isReadyForDeletion()
    {
        return files.stream().allMatch(fd -> fd.isReadyForDeletion());
    }
}
