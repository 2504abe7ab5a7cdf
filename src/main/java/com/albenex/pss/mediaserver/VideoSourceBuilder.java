/*
 * Turns a stored video into a playable source by resolving its storage, audio choice and subtitle
 * inputs in the constructor, then assembling a chain of RandomAccessVideoSource wrappers in
 * build(). A multifile (directory) video is played as a DASH manifest with segment directories; a
 * single-file video is played through a source chosen by its PssFileType. build() layers the
 * format source, an optional subtitle splice and an optional second-audio-channel splice, then
 * clips the result to startOffset and duration. toDto and fromDto carry the resolved state as file
 * references, so build() can run on a builder rebuilt from a DTO with no VideoFile or accessor at
 * hand.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.mediaserver.video.AudioVideoSpliceVideoSource;
import com.albenex.pss.mediaserver.video.BmpFileVideoSource;
import com.albenex.pss.mediaserver.video.ClippedRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ConcatRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.JpegFileVideoSource;
import com.albenex.pss.mediaserver.video.JsonTransformBurninSource;
import com.albenex.pss.mediaserver.video.Mp3FileVideoSource;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.video.PssFileVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleSpliceVideoSource;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VttFileVideoSource;
import com.albenex.pss.mediaserver.video.dash.BaseDashVideoFileSource;
import com.albenex.pss.mediaserver.video.dash.DashVideoFileSource;
import com.albenex.pss.mediaserver.video.dash.DashZipFileVideoSource;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.google.gson.JsonParseException;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

public class VideoSourceBuilder
{
    private static final Log LOG = Log.makeLog();

    // label marking playback of the second audio channel of a single-file video
    private static final String ALT_CHANNEL_LABEL = "vb400alt";

    /**
     * Stays null when a single-file video could not be resolved; build() then returns a
     * NullVideoSource.
     */
    private PssFileType fileType;
    /**
     * For a multifile video this is the DASH manifest inside the asset's root directory, not a
     * media file.
     */
    private FileStoreFile file;
    private final double startOffset;
    private final double duration;
    private final VideoSourceExternalMetadata externalMetadata;

    private FileStoreDir dashVideoDir;
    private FileStoreDir dashAudioDir;
    private FileStoreFile vttFile;
    /**
     * Null means no audio selection: the DASH source gets no selector and no second-channel splice
     * is added.
     */
    private String targetAudioStreamLabel;
    /**
     * Zero selects the default audio; any value above zero asks for an alternate stream, resolved
     * differently per branch of the main constructor.
     */
    private int targetAudioStreamIndex;
    private String vttJsonFormat;
    /**
     * One entry per subtitle-bearing single-file video, in the order given; build() concatenates
     * them when there is more than one.
     */
    private List<SubtitleSpliceInfo> subtitleSpliceInfos;

    /**
     * Plays the whole video from offset 0 for its full duration, using video stream 0, default
     * audio and no subtitle files.
     */
    public VideoSourceBuilder(VideoFile videoFile, VideoFileAccessor fileAccessor, String vttJsonFormat) throws PlaybackMetadataCreateException
    {
        this(videoFile, 0, videoFile.getDurationInSeconds(), 0, 0, fileAccessor, vttJsonFormat, null);
    }

    public VideoSourceBuilder(VideoFile videoFile, double startOffset, double duration, int videoStreamIndex, int targetAudioStreamIndex, VideoFileAccessor fileAccessor, String vttJsonFormat, List<VideoFile> subtitleVideoFiles) throws PlaybackMetadataCreateException
    {
        this.startOffset = startOffset;
        this.duration = duration;
        this.vttJsonFormat = vttJsonFormat;
        this.targetAudioStreamIndex = targetAudioStreamIndex;

        // Directory-stored videos are described by asset info, which names one manifest per video
        // stream and says where audio segments live.
        if (videoFile.isStoredAsDirectory()) {
            try {
                AssetInfo assetInfo = videoFile.getParsedAssetInfo();
                if (assetInfo == null) {
                    LOG.error("No associated asset info for multifile video %s", videoFile.getName());
                    throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, "No associated asset info for multifile video " + videoFile.getName());
                }

                // The requested stream index must exist in the asset info, otherwise construction
                // fails with NO_VIDEO_STREAMS rather than producing an empty source.
                AssetVideoStream assetStream = assetInfo.getVideoStream(videoStreamIndex);
                if (assetStream == null) {
                    LOG.error("Asset info for %s does not contain a video stream %s", videoFile.getName(), videoStreamIndex);
                    throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_VIDEO_STREAMS, "Asset info for " + videoFile.getName() + " does not contain a video stream " + videoStreamIndex);
                }

                try {
                    FileStoreDir rootDir = fileAccessor.getFileStoreDirForVideo(videoFile);
                    // The manifest path from the asset info is resolved relative to the video's
                    // root directory.
                    this.file = rootDir.file(assetStream.manifest);

                    // dash audio lives either in the video stream dir or in the root dir
                    this.dashVideoDir = file.parent();
                    this.dashAudioDir = assetInfo.audioInStreamDir ? this.dashVideoDir : rootDir;
                    this.vttFile = getVttFileForManifest(rootDir, assetStream);

                } catch (FileStoreLockException e) {
                    // A lock failure is only logged: file, both DASH dirs and vttFile stay null,
                    // so build() returns a NullVideoSource even though fileType is set below.
                    LOG.error(e, "Failed to lock file %s", videoFile.getName());
                }

                // The recorded size is the manifest length alone, not the size of the segments it
                // refers to.
                long fileSize = assetStream.manifestLength;
                this.fileType = PssFileType.WATCHGUARD_EVENT;

                this.externalMetadata = new VideoSourceExternalMetadata(videoFile.getStartTimeStamp().getTime(), fileSize);
                // For DASH the alternate audio is chosen by label, so the index is looked up in
                // the asset's audio stream list; index 0 leaves the label null.
                if (targetAudioStreamIndex > 0) {
                    this.targetAudioStreamLabel = assetInfo.audioStreams.get(targetAudioStreamIndex).label;
                }

            } catch (JsonParseException e) {
                LOG.error(e, "Failed to parse asset info json for multifile video %s", videoFile.getName());
                throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.ASSET_INFO_BAD_FORMAT, "Failed to parse asset info json for video file " + videoFile.getName(), e);
            }
        }

        else {
            FileStoreFile fileInfo = null;
            try {
                fileInfo = fileAccessor.getFileStoreFileForVideo(videoFile);
            } catch (FileStoreLockException e) {
                LOG.error(e, "Failed to lock file %s", videoFile.getName());
            }

            // fileType is set only when a file was obtained, so a failed lookup leaves both null
            // and build() falls back to a NullVideoSource.
            if (fileInfo != null) {
                this.fileType = videoFile.getFileType();
            }

            // A single file has no labelled audio streams, so any index above zero maps to the
            // fixed alternate-channel label, which build() turns into a second-channel splice.
            if (targetAudioStreamIndex > 0) {
                this.targetAudioStreamLabel = VideoSourceBuilder.ALT_CHANNEL_LABEL;
            }

            this.file = fileInfo;
            // safeGetSize is used here, whereas the multifile branch takes its size from the
            // manifest length.
            this.externalMetadata = new VideoSourceExternalMetadata(videoFile.getStartTimeStamp().getTime(), videoFile.safeGetSize());

            if (subtitleVideoFiles != null && !subtitleVideoFiles.isEmpty()) {
                // When no subtitle video is directory-stored, each becomes a SubtitleSpliceInfo
                // holding its file, its own timestamp and size, and its duration for later
                // concatenation.
                if (subtitleVideoFiles.stream().noneMatch(VideoFile::isStoredAsDirectory)) {
                    this.subtitleSpliceInfos = subtitleVideoFiles.stream().map(file -> {
                        SubtitleSpliceInfo info = new SubtitleSpliceInfo();
                        info.fileStoreFile = fileAccessor.getFileStoreFileForSubtitleSplice(file);
                        info.externalMetadata = new VideoSourceExternalMetadata(file.getStartTimeStamp().getTime(), file.safeGetSize());
                        info.duration = file.getDurationInSeconds();
                        return info;
                    }).toList();
                } else {
                    // a derived video carries the subtitles of exactly one multifile source video
                    assert subtitleVideoFiles.size() == 1;
                    // The derived video's own asset info names which video stream of the source it
                    // came from; that stream's VTT file supplies the subtitles.
                    VideoFile sourceVideoFile = subtitleVideoFiles.get(0);

                    AssetInfo derivedAssetInfo = videoFile.getParsedAssetInfo();
                    if (derivedAssetInfo == null) {
                        String message = String.format("Failed to read asset info from derived video file %s", videoFile.getName());
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, message);
                    }
                    AssetInfo sourceAssetInfo = sourceVideoFile.getParsedAssetInfo();
                    if (sourceAssetInfo == null) {
                        String message = String.format("Failed to read asset info from source video file %s", sourceVideoFile.getName());
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_ASSET_INFO, message);
                    }
                    AssetVideoStream assetStream = sourceAssetInfo.getVideoStream(derivedAssetInfo.sourceVideoStreamIndex);
                    if (assetStream == null) {
                        String message = String.format("Asset info for %s does not contain a video stream %s", sourceVideoFile.getName(), derivedAssetInfo.sourceVideoStreamIndex);
                        LOG.error(message);
                        throw new PlaybackMetadataCreateException(PlaybackMetadataCreateException.PlaybackMetadataCreateExceptionReason.NO_VIDEO_STREAMS, message);
                    }

                    // Only vttFile is set on this path and subtitleSpliceInfos stays null, so
                    // build() can use the VTT only if vttJsonFormat is also given and the file
                    // exists.
                    FileStoreDir rootDir = fileAccessor.getFileStoreDirForSubtitleSplice(sourceVideoFile);
                    this.vttFile = getVttFileForManifest(rootDir, assetStream);
                }
            }
        }
    }

    /**
     * Carries a reason so callers can tell missing asset info, a missing video stream and
     * malformed asset info apart without parsing the message.
     */
    public static class PlaybackMetadataCreateException extends Exception
    {
        private static final long serialVersionUID = -2617790496222668176L;

        public enum PlaybackMetadataCreateExceptionReason {
            NO_VIDEO_STREAMS,
            NO_ASSET_INFO,
            ASSET_INFO_BAD_FORMAT
        }

        public PlaybackMetadataCreateExceptionReason reason;

        public PlaybackMetadataCreateException(PlaybackMetadataCreateExceptionReason reason, String message)
        {
            super(message);
            this.reason = reason;
        }

        public PlaybackMetadataCreateException(PlaybackMetadataCreateExceptionReason reason, String message, Throwable cause)
        {
            super(message, cause);
            this.reason = reason;
        }
    }

    /**
     * Restores every field exactly as toDto wrote it, bypassing all VideoFile and accessor
     * lookups; argument order must match the call in fromDto.
     */
    private VideoSourceBuilder(FileStoreFile file, VideoSourceExternalMetadata externalMetadata, PssFileType fileType, double startOffset, double duration,
        FileStoreDir dashVideoDir, FileStoreDir dashAudioDir, FileStoreFile vttFile, String targetAudioStreamLabel, int targetAudioStreamIndex, String vttJsonFormat, List<SubtitleSpliceInfo> subtitleSpliceInfos)
    {
        this.file = file;
        this.externalMetadata = externalMetadata;
        this.fileType = fileType;
        this.startOffset = startOffset;
        this.duration = duration;
        this.dashVideoDir = dashVideoDir;
        this.dashAudioDir = dashAudioDir;
        this.vttFile = vttFile;
        this.targetAudioStreamLabel = targetAudioStreamLabel;
        this.targetAudioStreamIndex = targetAudioStreamIndex;
        this.vttJsonFormat = vttJsonFormat;
        this.subtitleSpliceInfos = subtitleSpliceInfos;
    }

    /**
     * Wrapping order matters: subtitles and audio are spliced onto the full-length source, and
     * clipping comes last so the window applies to the combined result.
     */
    public RandomAccessVideoSource build() throws FileStoreUnavailableException
    {
        // Covers failed locks and unresolved files from either constructor, as well as DTOs whose
        // refs were null; the placeholder still spans the requested duration.
        if (this.file == null || this.fileType == null)
        {
            return new NullVideoSource(duration);
        }

        RandomAccessVideoSource source = createUnclippedVideoSource();

        // VTT burn-in wins over splice infos: if both are set, only the VTT is used; a VTT file
        // that no longer exists falls through to the splice check.
        if (vttFile != null && vttFile.exists() && vttJsonFormat != null)
        {
            RandomAccessVideoSource subtitleSource = new VttFileVideoSource(readMedia(vttFile), externalMetadata, SubtitleStreamPurpose.SIMPLE_BURN_IN);
            subtitleSource = new JsonTransformBurninSource(subtitleSource, vttJsonFormat, 4);
            source = new SubtitleSpliceVideoSource(source, subtitleSource);
        }
        else if (subtitleSpliceInfos != null && !subtitleSpliceInfos.isEmpty())
        {
            source = new SubtitleSpliceVideoSource(source, createSubtitleSourceForSplicing());
        }

        // alternate audio is taken from the second audio channel of the same source
        if (VideoSourceBuilder.ALT_CHANNEL_LABEL.equals(targetAudioStreamLabel))
        {
            // The same source is passed as both inputs, so its second audio channel replaces the
            // audio while video and subtitles are kept.
            source = new AudioVideoSpliceVideoSource(source, source, AudioVideoSpliceVideoSource.SpliceAudioChannelMode.SECOND_AUDIO_CHANNEL);
        }

        // For example, startOffset 10 and duration 30 limit playback to seconds 10 through 40 of
        // the composite source.
        return ClippedRandomAccessVideoSource.clip(source, startOffset, duration);
    }

    /**
     * Callers must ensure subtitleSpliceInfos is non-empty; build() checks this before calling.
     */
    private RandomAccessVideoSource createSubtitleSourceForSplicing() throws FileStoreUnavailableException {
        // A single subtitle file is used directly, without the concatenation wrapper.
        if (subtitleSpliceInfos.size() == 1) {
            SubtitleSpliceInfo info = subtitleSpliceInfos.get(0);
            return new Mp4FileVideoSource(readMedia(info.fileStoreFile), info.externalMetadata, null);
        }

        ArrayList<RandomAccessVideoSource> sources = new ArrayList<>();
        for (SubtitleSpliceInfo info : subtitleSpliceInfos) {
            sources.add(new Mp4FileVideoSource(readMedia(info.fileStoreFile), info.externalMetadata, null));
        }

        // Durations are passed in the same order as the sources; for example, files of 60 and 45
        // seconds give the list [60.0, 45.0].
        return new ConcatRandomAccessVideoSource(sources, subtitleSpliceInfos.stream().map(info -> info.duration).toList());
    }

    /**
     * Opens a file's media; a file that cannot be opened makes the source unavailable.
     */
    private static MediaServerStream readMedia(FileStoreFile file) throws FileStoreUnavailableException
    {
        try {
            return file.readMedia();
        } catch (FileStoreUnavailableException e) {
            // Rethrown as is so its own reason is kept instead of being wrapped as BROKEN below.
            throw e;
        } catch (IOException e) {
            throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    private FileStoreFile getVttFileForManifest(FileStoreDir rootDir, AssetVideoStream videoAssetStream)
    {
        // The VTT file sits under the root directory at the manifest's path with its suffix
        // changed to vtt; streams without a VTT track get null.
        return videoAssetStream.hasVttTrack ? rootDir.file(FileUtil.changeFileSuffix(videoAssetStream.manifest, "vtt")) : null;
    }

    private RandomAccessVideoSource createUnclippedVideoSource() throws FileStoreUnavailableException
    {
        // Each file type maps to one source class; only MP4 receives the audio stream index and
        // only WATCHGUARD_EVENT receives the label-based selector.
        switch (fileType)
        {
            case PSS:
                return new PssFileVideoSource(readMedia(file), externalMetadata);

            case MP4:
                return new Mp4FileVideoSource(readMedia(file), externalMetadata, null, targetAudioStreamIndex);

            case JPEG:
                return new JpegFileVideoSource(readMedia(file), externalMetadata);

            case BMP:
                return new BmpFileVideoSource(readMedia(file), externalMetadata);

            case MP3:
                return new Mp3FileVideoSource(readMedia(file), externalMetadata, null);

            case DASHZIP:
                return new DashZipFileVideoSource(readMedia(file), externalMetadata);

            case WATCHGUARD_EVENT:
                // The manifest stream drives playback while the segment provider fetches video and
                // audio segments from their own directories, which may be the same.
                return new DashVideoFileSource(
                    readMedia(file),
                    new DashFileStoreSegmentProvider(dashVideoDir, dashAudioDir),
                    externalMetadata,
                    targetAudioStreamLabel == null ? null : new VideoSourceAudioStreamSelector(targetAudioStreamLabel));

            default:
                LOG.info("Unknown video file type: %s", fileType);
                return new NullVideoSource(duration);
        }
    }

    /**
     * Picks the DASH audio stream whose name equals the target label, comparing through
     * StringUtil.areEqual.
     */
    private static class VideoSourceAudioStreamSelector implements BaseDashVideoFileSource.AudioStreamSelector
    {
        private final String targetLabel;
        public VideoSourceAudioStreamSelector(String targetLabel)
        {
            this.targetLabel = targetLabel;
        }
        @Override
        public boolean select(String name)
        {
            return StringUtil.areEqual(name, targetLabel);
        }
    }

    /**
     * Files and directories are stored as references so the DTO holds no open handles; each null
     * field stays null.
     */
    public MediaResourceDto.PlaybackMetadataDto toDto()
    {
        MediaResourceDto.PlaybackMetadataDto dto = new MediaResourceDto.PlaybackMetadataDto();

        dto.fileType = this.fileType;
        dto.fileRef = this.file != null ? this.file.toRef() : null;
        dto.startOffset = this.startOffset;
        dto.duration = this.duration;
        dto.extMeta = this.externalMetadata;
        dto.videoDirRef = this.dashVideoDir != null ? this.dashVideoDir.toRef() : null;
        dto.audioDirRef = this.dashAudioDir != null ? this.dashAudioDir.toRef() : null;
        dto.vttFileRef = this.vttFile != null ? this.vttFile.toRef() : null;
        dto.vttJsonFormat = this.vttJsonFormat;
        dto.targetAudioStreamLabel = this.targetAudioStreamLabel;
        dto.targetAudioStreamIndex = this.targetAudioStreamIndex;
        dto.subtitleSpliceInfos = subtitleSpliceInfos != null ? SubtitleSpliceInfo.toDto(subtitleSpliceInfos) : null;

        return dto;
    }

    /**
     * Each non-null reference is resolved again through refResolver and null stays null, so the
     * rebuilt builder sees the same nulls and build() takes the same fallbacks.
     */
    public static VideoSourceBuilder fromDto(FileStoreFileRefResolver refResolver, MediaResourceDto.PlaybackMetadataDto dto)
    {
        return new VideoSourceBuilder(
                dto.fileRef != null ? refResolver.resolve(dto.fileRef) : null,
                dto.extMeta,
                dto.fileType,
                dto.startOffset,
                dto.duration,
                dto.videoDirRef != null ? refResolver.resolveDir(dto.videoDirRef) : null,
                dto.audioDirRef != null ? refResolver.resolveDir(dto.audioDirRef) : null,
                dto.vttFileRef != null ? refResolver.resolve(dto.vttFileRef) : null,
                dto.targetAudioStreamLabel,
                dto.targetAudioStreamIndex,
                dto.vttJsonFormat,
                dto.subtitleSpliceInfos != null ? SubtitleSpliceInfo.fromDto(refResolver, dto.subtitleSpliceInfos) : null
                );
    }

    /**
     * Decouples the builder from how stored videos are located; only the main-video lookups
     * declare FileStoreLockException, which the constructor catches and logs.
     */
    public interface VideoFileAccessor
    {
        FileStoreFile getFileStoreFileForVideo(VideoFile videoFile) throws FileStoreLockException;
        FileStoreDir getFileStoreDirForVideo(VideoFile videoFile) throws FileStoreLockException;
        FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile);
        FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile);
    }

    /**
     * Backs every lookup with Logic's file store access; the subtitle-splice lookups simply
     * delegate to the main-video lookups.
     */
    public static VideoFileAccessor unsafeLogicAccess(Logic logic)
    {
        return new VideoFileAccessor() {

            @Override
            public FileStoreFile getFileStoreFileForVideo(VideoFile videoFile)
            {
                return logic.getFileStoreFileUnsafe(videoFile);
            }

            @Override
            public FileStoreDir getFileStoreDirForVideo(VideoFile videoFile)
            {
                return logic.getFileStoreDirUnsafe(videoFile);
            }

            @Override
            public FileStoreFile getFileStoreFileForSubtitleSplice(VideoFile videoFile) {
                return getFileStoreFileForVideo(videoFile);
            }

            @Override
            public FileStoreDir getFileStoreDirForSubtitleSplice(VideoFile videoFile) {
                return getFileStoreDirForVideo(videoFile);
            }
        };
    }
}
