/*
 * Turns a download mode, a file type and two nullable flags into whether a new device file is
 * downloaded, ignored or deleted. Only Boolean.TRUE counts for either flag, so null behaves as
 * false.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.FileDownloadMode;

public enum DownloadModeFileDisposition
{

    IGNORE, DOWNLOAD, DELETE;

    /**
     * ALL downloads everything and ignores both flags. Images-only narrows ALL_FOOTAGE and
     * BOOKMARKED to JPEG only. In BOOKMARKED without it, media or companion metadata in a group
     * without bookmarks gives IGNORE, while JPEG always downloads. Any mode not listed gives
     * IGNORE.
     */
    static DownloadModeFileDisposition fromDownloadMode(FileDownloadMode mode,
                                                        PssFileType fileType,
                                                        Boolean containsBookmarks,
                                                        Boolean imagesOnly) {
        switch (mode) {
            case ALL:
                return DOWNLOAD;

            case ALL_FOOTAGE:
                if (Boolean.TRUE.equals(imagesOnly)) {
                    return fileType == PssFileType.JPEG ? DOWNLOAD : IGNORE;
                } else {
                    return (fileType.isMedia() || fileType == PssFileType.COMPANION_APP_META) ? DOWNLOAD : IGNORE;
                }

            case BOOKMARKED:
                if (Boolean.TRUE.equals(imagesOnly)) {
                    return fileType == PssFileType.JPEG ? DOWNLOAD : IGNORE;
                } else {
                    // bookmarked media and metadata, plus any JPEG
                    return (((fileType.isMedia() || fileType == PssFileType.COMPANION_APP_META) && Boolean.TRUE.equals(containsBookmarks)) || fileType == PssFileType.JPEG) ? DOWNLOAD : IGNORE;
                }

            // Media and companion metadata are deleted and every other type is downloaded.
            case DELETE_FOOTAGE_DOWNLOAD_REST:
                return (fileType.isMedia() || fileType == PssFileType.COMPANION_APP_META) ? DELETE : DOWNLOAD;

            case DELETE_FOOTAGE:
                return DELETE;

            default:
                return IGNORE;
        }
    }
}
