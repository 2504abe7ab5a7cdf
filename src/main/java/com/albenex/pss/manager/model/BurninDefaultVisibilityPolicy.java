package com.albenex.pss.manager.model;

/**
 * Whether the metadata burn-in (overlay of recording metadata on the picture) is shown by default when a
 * recording is played or clipped (init settings videos.showBurnin, stored as the type's ordinal, and
 * show.burnin.metadata, which allows metadata burn-in at all). Only recordings with a picture can show it.
 * IF_REQUESTED shows it only when the viewer asks for it.
 */
public class BurninDefaultVisibilityPolicy {

	public enum BurninDefaultVisibilityPolicyType {
		NEVER,
		IF_REQUESTED,
		ALWAYS
	}

	private final BurninDefaultVisibilityPolicyType type;
	private final boolean showBurninMetadata;

	public BurninDefaultVisibilityPolicy(BurninDefaultVisibilityPolicyType type, boolean showBurninMetadata) {
		this.type = type;
		this.showBurninMetadata = showBurninMetadata;
	}

	public BurninDefaultVisibilityPolicyType getType() {
		return type;
	}

	/**
	 * Whether metadata burn-in may be shown at all.
	 */
	public boolean isShowBurninMetadata() {
		return showBurninMetadata;
	}

	public boolean showMetadataByDefault(VideoFile videoFile) {
		return showBurninMetadata && type == BurninDefaultVisibilityPolicyType.ALWAYS
				&& videoFile != null && videoFile.hasVideo();
	}
}
