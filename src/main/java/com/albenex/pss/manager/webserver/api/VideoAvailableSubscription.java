/*
 * Feed subscription that sends a single VideoAvailable event once any video matches its filter.
 * The first createEvent call runs a one-row search to check for a match. videoFileUpdated flags a
 * match that arrives later and triggers the feed. Once sent is set, createEvent returns null for
 * good, so the event is delivered at most once.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

public class VideoAvailableSubscription extends FeedLogicSubscription implements PssServerListener.VideoListener {
	private boolean checked;
	private boolean available;
	private boolean sent;
	private VideoFileFilter filter;
	
	public VideoAvailableSubscription(CreateToken token, FeedController feed, VideoFileFilter filter) {
		super(token, feed);
		this.filter = filter;
	}

	@Override
	public FeedEventAdto createEvent() {
		// After the one event has been delivered, every later poll yields nothing.
		if (sent) {
			return null;
		}
		if (!checked) {
			checked = true;
			try (PssHibernateThreadContext ctxt = feed.logic().getReadOnlyContext()) {
				// Fetches page 0 with size 1, because only the existence of a matching video
				// matters.
				PagedSearchResults<VideoFile> videos = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, new PagedSearchSpec(0, 1));
				if (!videos.getResults().isEmpty()) {
					available = true;
				}
			}
		}
		if (!available) {
			return null;
		}
		sent = true;
		return new FeedEventAdto.VideoAvailable();
	}

	@Override
	public void videoFileUpdated(VideoFile videoFile) {
		// Once a match is known, further updates are ignored, so the event is triggered at most
		// once from updates.
		if (available || !filter.matches(videoFile)) {
			return;
		}
		available = true;
		triggerEvent();
	}

	@Override
	public void videoFileDeleted(VideoFile videoFile) {
	}
	
	@Override
	public void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit) {
	}
}
