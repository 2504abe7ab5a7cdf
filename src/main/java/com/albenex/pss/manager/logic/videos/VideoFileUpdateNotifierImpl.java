/*
 * Turns video file notifications into events on the PssServerListenerSet, which is fetched from
 * its supplier on each call. Most methods pass their arguments straight through. Playback
 * notifications also attach the current PssVisit. The list form of notifyOfUpdated first reloads
 * and initialises each video in an outer repository, saves changes, and fires the events only
 * after that repository has closed.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class VideoFileUpdateNotifierImpl implements VideoFileUpdateNotifier {
    /**
     * Read only when playback is enabled, to tell listeners which visit triggered it.
     */
    private final Supplier<PssVisit> pssVisitProvider;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final Supplier<PssServerListenerSet> serverListenersProvider;

    public VideoFileUpdateNotifierImpl(
            Supplier<PssVisit> pssVisitProvider,
            EntityRepositoryFactory entityRepositoryFactory,
            Supplier<PssServerListenerSet> serverListenersProvider) {
        this.pssVisitProvider = pssVisitProvider;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.serverListenersProvider = serverListenersProvider;
    }

    @Override
    public void notifyOfDeleted(VideoFile videoFile) {
        serverListenersProvider.get().fireVideoFileDeleted(videoFile);
    }

    @Override
    public void notifyOfDownloaded(
            VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted) {
        serverListenersProvider.get().fireUpdateDownloadedVideoNotificationCount(videoFile, owner, isDeleted);
    }

    @Override
    public void notifyOfPlaybackEnabled(VideoFile videoFile) {
        serverListenersProvider.get().fireVideoFilePlaybackEnabled(videoFile, pssVisitProvider.get());
    }

    @Override
    public void notifyOfPropertiesUpdated(VideoFile videoFile) {
        serverListenersProvider.get().fireVideoFilePropertiesUpdated(videoFile);
    }

    @Override
    public void notifyOfUpdated(List<VideoFile> videoFiles) {
        // Presized to the input count because exactly one reloaded video is added per input entry.
        List<VideoFile> videos = new ArrayList<>(videoFiles.size());
        try (VideoFileRepository videoFileRepo =
                     entityRepositoryFactory.createOuter(VideoFileRepository.class, true)) {

            videoFiles.forEach(videoFile ->
            {
                // Each video is fetched again by id, so listeners get the repository's copy
                // instead of the caller's object.
                VideoFile video = videoFileRepo.get(videoFile.getId());
                // Initialisation has to happen while the repository is open, because the events
                // are fired after it closes.
                videoFileRepo.initialise(video);
                videos.add(video);
            });
            // Changes are saved before the try-with-resources closes the repository.
            videoFileRepo.saveChanges();
        }

        PssServerListenerSet serverListeners = serverListenersProvider.get();
        // One updated event is fired per video, in input order.
        videos.forEach(serverListeners::fireVideoFileUpdated);
    }

    @Override
    public void notifyOfUpdated(VideoFile videoFile) {
        serverListenersProvider.get().fireVideoFileUpdated(videoFile);
    }

    @Override
    public void notifyOfUpdated(
            VideoFile videoFile,
            PssUserOrGroup owner,
            PssUserOrGroup previousOwner,
            Collection<PssUserOrGroup> addShares,
            Collection<PssUserOrGroup> removeShares,
            boolean isDeleted) {
        serverListenersProvider.get().fireUpdateVideoNotificationCount(videoFile, owner, previousOwner, addShares, removeShares, isDeleted);
    }
}
