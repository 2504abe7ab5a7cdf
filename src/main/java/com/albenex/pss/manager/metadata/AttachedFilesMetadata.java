package com.albenex.pss.manager.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which uploaded files of a footage export hold a video's content: the footage file (or, for a
 * video stored as a directory, the map from uploaded file name to the asset it is), the uploaded
 * original file and its name on the site, and the audio stream the original was made with. The
 * original's fields are null when there is none.
 */
public class AttachedFilesMetadata {

    private String attachedFootageFileName;
    private String attachedOriginalFileName;
    private String originalFileName;
    private Integer originalAudioStreamIndex;
    private LinkedHashMap<String, AssetFileMetadata> tmpFileNameToAssetFileMap;

    protected AttachedFilesMetadata() {
    }

    public AttachedFilesMetadata(String attachedFootageFileName, String attachedOriginalFileName, String originalFileName,
            Integer originalAudioStreamIndex, LinkedHashMap<String, AssetFileMetadata> tmpFileNameToAssetFileMap) {
        this.attachedFootageFileName = attachedFootageFileName;
        this.attachedOriginalFileName = attachedOriginalFileName;
        this.originalFileName = originalFileName;
        this.originalAudioStreamIndex = originalAudioStreamIndex;
        this.tmpFileNameToAssetFileMap = tmpFileNameToAssetFileMap;
    }

    public String getAttachedFootageFileName() {
        return attachedFootageFileName;
    }

    public String getAttachedOriginalFileName() {
        return attachedOriginalFileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public Integer getOriginalAudioStreamIndex() {
        return originalAudioStreamIndex;
    }

    /** Null for a video stored as one file. */
    public Map<String, AssetFileMetadata> getTmpFileNameToAssetFileMap() {
        return tmpFileNameToAssetFileMap;
    }
}
