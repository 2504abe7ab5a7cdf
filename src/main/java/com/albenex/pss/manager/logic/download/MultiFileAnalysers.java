package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Logic;

import java.util.Map;

/**
 * Chooses the analyser of a multi-file recording by its file type.
 */
public final class MultiFileAnalysers {

    private MultiFileAnalysers() {
    }

    public static DownloadMultiFileAnalyser create(PssFileType fileType) {
        return create(fileType, null, null);
    }

    /**
     * @param tags tags known before the download, or null
     * @throws IllegalArgumentException for a type that is no multi-file recording
     */
    public static DownloadMultiFileAnalyser create(PssFileType fileType, Logic logic, Map<String, String> tags) {
        if (fileType == PssFileType.WATCHGUARD_EVENT) {
            return new WatchguardEventAnalyser(logic, tags);
        }
        throw new IllegalArgumentException("No multi-file analyser for file type " + fileType);
    }
}
