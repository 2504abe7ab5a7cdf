package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

/**
 * How a deletion policy treats bookmarked footage.
 */
public enum BookmarkPolicyMode {
	/** Bookmarks make no difference; bookmarked footage follows the normal rules. */
	normalPolicy,
	/** Bookmarked footage is never deleted automatically. */
	noAutoDeletion,
	/** Bookmarked footage is kept for its own period after recording. */
	keepForPeriod;

	public static BookmarkPolicyMode forConfig(DeletionPolicy policy) {
		if (policy == null || !policy.getEnableBookmarkedDeletionPolicy())
			return normalPolicy;
		return policy.getAutoDeleteBookmarkedFootage() ? keepForPeriod : noAutoDeletion;
	}
}
