/*
 * Looks up video files through short-lived read-only repositories, each opened and closed within
 * one method call. Single lookups go by id, URN, shim, or device and name. The list queries build
 * a VideoFileFilter, gather the unjoined videos of one recording, filter associated videos by id,
 * or load the source videos of a spliced file. Device and properties of recording results are
 * initialised before the repository closes, and findSpliceSubtitles reuses getVideoFile, so each
 * source is loaded in its own repository.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.util.VideoFileUtils;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VideoFileProviderImpl implements VideoFileProvider
{
    private static final Log LOG = Log.makeLog();

    /**
     * Used only in getVideoFileByDeviceAndName, to turn a device id into a Device.
     */
    private final ProvidersConfiguration.DeviceProvider deviceProvider;
    private final EntityRepositoryFactory entityRepositoryFactory;

    public VideoFileProviderImpl(InitSettings initSettings, @Qualifier("ServerBundle") UiBundle.Accessor serverUiBundle, ProvidersConfiguration.DeviceProvider deviceProvider,
        EntityRepositoryFactory entityRepositoryFactory)
    {
        this.deviceProvider = deviceProvider;
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    @Override
    public VideoFile getVideoFile(long id)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.get(id);
        }
    }

    @Override
    public VideoFile getVideoFileByUrn(String urn)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.getByUrn(urn);
        }
    }

    @Override
    public VideoFile getVideoFileByShim(VdsVideoFileShim shim)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            VideoFile video = null;

            // The URN wins when set; the id is tried only when the URN is null, and a shim with
            // neither returns null.
            if (shim.getUrn() != null)
            {
                video = repo.getByUrn(shim.getUrn());
            }
            else if (shim.getId() != null)
            {
                video = repo.get(shim.getId());
            }
            return video;
        }
    }

    @Override
    public VideoFile getVideoFileByDeviceAndName(String did, String name)
    {
        // An unknown device id returns null before any repository is opened.
        Device device = deviceProvider.getByDid(did);
        if (device == null)
        {
            return null;
        }

        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.find(device, name, false, false);
        }
    }

    @Override
    public List<VideoFile> findVideoFiles(Date startDate, Date endDate, PssUserOrGroup operator, Device device, Boolean incidentStatus, Boolean deleteRequested, boolean includeRemote)
    {
        VideoFileFilter filter = new VideoFileFilter();
        filter.start = startDate;
        filter.end = endDate;
        // Operator and device are each wrapped by singletonListOrNull to fit the filter's list
        // fields.
        filter.operators = CollectionUtil.singletonListOrNull(operator);
        filter.devices = CollectionUtil.singletonListOrNull(device);
        filter.incidentStatus = incidentStatus;
        filter.includeRemote = includeRemote;
        filter.urn = null;

        // deleteRequested picks the two mask values: TRUE gives 0 and 31, FALSE gives 31 and 0,
        // and null gives 31 for both; the first argument is null and the last false in every case.
        filter.visibility = new OwnedItemVisibility(null,
            Boolean.TRUE.equals(deleteRequested) ? 0 : 31,
            Boolean.FALSE.equals(deleteRequested) ? 0 : 31,
            false);
        filter.includePreRecordings = true;
        try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            // Results are sorted by start time, newest first, and only getResults of the query
            // outcome is returned.
            return videoFileRepo.find(filter, VideoFileSortOrder.STARTTIME_DESC, null).getResults();
        }
    }

    @Override
    public List<VideoFile> findVideoFilesInSameRecording(VideoFile videoFile, boolean laterVideosOnly, boolean includeNonDownloaded)
    {
        try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            List<VideoFile> videos;
            if (videoFile.hasRecordingIdentifier())
            {
                // With laterVideosOnly the query starts after this video's index, e.g. index 3
                // asks from index 4; otherwise null is passed for that bound.
                videos = videoFileRepo.findUnjoinedVideoFilesInSameRecording(videoFile, laterVideosOnly ? videoFile.getIndex() + 1 : null, includeNonDownloaded);
            }
            else
            {
                videos = Collections.emptyList();
            }
            // When nothing matched, or the video has no recording identifier, and earlier videos
            // are allowed, the result falls back to a one-element list holding the video reloaded
            // by id; with laterVideosOnly an empty list is returned as is.
            if (videos.isEmpty() && !laterVideosOnly)
            {
                videos = CollectionUtil.list(videoFileRepo.get(videoFile.getId()));
            }
            // The device and properties of each result are initialised while the repository is
            // still open.
            for (VideoFile vf : videos)
            {
                videoFileRepo.initialise(vf.getDevice());
                videoFileRepo.initialise(vf.getProperties());
            }
            return videos;
        }
    }

    @Override
    public List<VideoFile> filterAssociatedVideos(List<VideoFile> videoFiles)
    {
        try (VideoFileRepository videoFileRepo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            // Only the ids reach the query, taken from the given list by VideoFileUtils.getIds.
            return videoFileRepo.filterAssociatedVideos(VideoFileUtils.getIds(videoFiles));
        }
    }

    @Override
    public List<VideoFile> findSpliceSubtitles(VideoFile videoFile)
    {
        // Starts empty and is returned as is when the burn flags lack the splice bit, e.g. flags
        // 0x13 have it and 0x0F do not, in which case no repository is opened.
        ArrayList<VideoFile> splicedSubtitleVideoFiles = new ArrayList<>();

        // 0x10: splice feature bit
        if ((videoFile.getBurnFlags() & 0x10) != 0)
        {
            try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
            {
                // The video is reloaded by id to read its source list; if it no longer exists the
                // empty list is returned.
                VideoFile parent = repo.get(videoFile.getId());
                if (parent == null)
                {
                    return splicedSubtitleVideoFiles;
                }
                for (VideoFile source : parent.getSourceVideoFiles())
                {
                    // Each source is fetched again through getVideoFile, which opens its own
                    // read-only repository, and is added in source-list order.
                    VideoFile file = getVideoFile(source.getId());
                    splicedSubtitleVideoFiles.add(file);
                }
            }
        }
        return splicedSubtitleVideoFiles;
    }

    private static SignatureVerificationResult getSignatureResultForDigestSet(HashSet<AssetFile> assets,
        String message, SignatureVerificationResultType failureState)
    {
        String msg = assets.size() == 1 ? String.format("Asset %s has a %s", assets.iterator().next().getName(), message) : String.format("%s assets have a %s", assets.size(), message);
        return SignatureVerificationResult.fail(failureState, msg);
    }

}
