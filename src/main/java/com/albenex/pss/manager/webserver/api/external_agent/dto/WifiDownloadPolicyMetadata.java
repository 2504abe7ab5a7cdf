package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

/**
 * When a device may upload its footage over Wi-Fi, as recorded in its configuration metadata.
 * Only the policy while on battery is shown by the tree (Pss2WifiSettingsWriter); an unset choice
 * means no upload.
 */
public class WifiDownloadPolicyMetadata {

	/** Which footage may be uploaded under one power condition. */
	public static class MediaDownloadPolicy {
		public Boolean bookmarked;
		public Boolean nonBookmarked;

		public boolean shouldDownloadMedia(boolean bookmarkedMedia) {
			return Boolean.TRUE.equals(bookmarkedMedia ? bookmarked : nonBookmarked);
		}

		public boolean isEmpty() {
			return bookmarked == null && nonBookmarked == null;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof MediaDownloadPolicy that)) return false;
			return Objects.equals(bookmarked, that.bookmarked) && Objects.equals(nonBookmarked, that.nonBookmarked);
		}

		@Override
		public int hashCode() {
			return Objects.hash(bookmarked, nonBookmarked);
		}
	}

	public MediaDownloadPolicy battery = new MediaDownloadPolicy();

	public boolean isEmpty() {
		return battery == null || battery.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WifiDownloadPolicyMetadata that)) return false;
		return Objects.equals(battery, that.battery);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(battery);
	}
}
