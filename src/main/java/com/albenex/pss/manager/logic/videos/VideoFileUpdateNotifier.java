/*
 * Declares the notifications sent when a video file is deleted, downloaded, enabled for playback,
 * changed in its properties, or updated, optionally with changes to its owner and shares.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Collection;
import java.util.List;

/**
 * Interface for notifying update activities.
 */
public interface VideoFileUpdateNotifier {

	void notifyOfDeleted(VideoFile videoFile);
	void notifyOfDownloaded(
			VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted);
	void notifyOfPlaybackEnabled(VideoFile videoFile);
	void notifyOfPropertiesUpdated(VideoFile videoFile);
	void notifyOfUpdated(List<VideoFile> videoFiles);
	void notifyOfUpdated(VideoFile videoFile);
	/**
	 * previousOwner together with the added and removed share collections describes an ownership
	 * or sharing change, so per-user counts can be adjusted.
	 */
	void notifyOfUpdated(
			VideoFile videoFile,
			PssUserOrGroup owner,
			PssUserOrGroup previousOwner,
			Collection<PssUserOrGroup> addShares,
			Collection<PssUserOrGroup> removeShares,
			boolean isDeleted);
}
