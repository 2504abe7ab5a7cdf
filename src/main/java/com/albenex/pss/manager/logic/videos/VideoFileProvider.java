package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;

import java.util.Date;
import java.util.List;

public interface VideoFileProvider
{
    /**
     * Lookups return null when nothing matches.
     */
    VideoFile getVideoFile(long id);
    VideoFile getVideoFileByUrn(String urn);
    VideoFile getVideoFileByShim(VdsVideoFileShim shim);
    VideoFile getVideoFileByDeviceAndName(String did, String name);
    List<VideoFile> findVideoFiles(Date startDate, Date endDate, PssUserOrGroup operator, Device device, Boolean incidentStatus, Boolean deleteRequested, boolean includeRemote);
    /**
     * When laterVideosOnly is false and nothing is found, the result holds the given video alone.
     */
    List<VideoFile> findVideoFilesInSameRecording(VideoFile videoFile, boolean laterVideosOnly, boolean includeNonDownloaded);
    List<VideoFile> filterAssociatedVideos(List<VideoFile> videoFiles);

    /**
     * Resolves spliced videos for a single level of depth only.
     * 
     * @param videoFile - if the splice feature bit is set in its burn flags, then the parents listed in
     *  videoFile.sourceVideoFiles are loaded, each via {@link VideoFileProvider#getVideoFile(long)}.
     * @return a list of parent videos if splicing was required to build the video or an empty list.
     */
    List<VideoFile> findSpliceSubtitles(VideoFile videoFile);
}
