package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One recording whose subtitles are spliced into a played video: its file, its start time and
 * size, and its duration in seconds.
 */
public class SubtitleSpliceInfo {

    public FileStoreFile fileStoreFile;
    public VideoSourceExternalMetadata externalMetadata;
    public double duration;

    /**
     * The form kept in a media resource, with the file as a file store reference.
     */
    public static class Dto {
        public String fileRef;
        public VideoSourceExternalMetadata extMeta;
        public double duration;
    }

    public static List<Dto> toDto(List<SubtitleSpliceInfo> infos) {
        List<Dto> result = new ArrayList<>(infos.size());
        for (SubtitleSpliceInfo info : infos) {
            Dto dto = new Dto();
            dto.fileRef = info.fileStoreFile != null ? info.fileStoreFile.toRef() : null;
            dto.extMeta = info.externalMetadata;
            dto.duration = info.duration;
            result.add(dto);
        }
        return result;
    }

    public static List<SubtitleSpliceInfo> fromDto(FileStoreFileRefResolver refResolver, List<Dto> dtos) {
        List<SubtitleSpliceInfo> result = new ArrayList<>(dtos.size());
        for (Dto dto : dtos) {
            SubtitleSpliceInfo info = new SubtitleSpliceInfo();
            info.fileStoreFile = dto.fileRef != null ? refResolver.resolve(dto.fileRef) : null;
            info.externalMetadata = dto.extMeta;
            info.duration = dto.duration;
            result.add(info);
        }
        return result;
    }
}
