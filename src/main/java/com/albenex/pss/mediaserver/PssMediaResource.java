package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;

/**
 * A resource of this server's media sessions, made from a {@link MediaResourceDto}: besides the
 * common values it carries the watermarks, the synthetic burn-in format and the download
 * protection mode, and remembers whether a watermark suppression has been audited.
 */
public class PssMediaResource extends MediaResource {

    public final String name;
    public final MediaResourceDto.WatermarkInfo watermark;
    public final String syntheticBurninFormat;
    public final VideoDownloaderProtection videoDownloaderProtection;
    /** set once the suppression of this resource's optional watermark has been audited */
    public volatile boolean suppressedWatermark;

    private PssMediaResource(String name, RandomAccessVideoSource source, AnnotationConfig annotation,
            MediaResourceDto dto) {
        super(source, annotation, dto.downloadFileName, dto.allowPlay, dto.thumbnailOffset);
        this.name = name;
        this.watermark = dto.watermarkInfo;
        this.syntheticBurninFormat = dto.syntheticBurninFormat;
        this.videoDownloaderProtection = dto.videoDownloaderProtection != null
                ? dto.videoDownloaderProtection : VideoDownloaderProtection.DEFAULT;
    }

    /**
     * Builds the resource, opening its video source through the resolver.
     */
    public static PssMediaResource fromDto(MediaResourceDto dto, FileStoreFileRefResolver resolver)
            throws FileStoreUnavailableException {
        RandomAccessVideoSource source = dto.playback != null
                ? VideoSourceBuilder.fromDto(resolver, dto.playback).build() : null;
        AnnotationConfig annotation = dto.annotation != null ? AnnotationConfig.parse(dto.annotation) : null;
        return new PssMediaResource(dto.name, source, annotation, dto);
    }

    @Override
    public String toString() {
        return name;
    }
}
