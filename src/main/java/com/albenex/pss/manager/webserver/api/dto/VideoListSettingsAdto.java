/*
 * Exposes the dashboard and search-result video display and sort settings to the API. Shared
 * settings and the read-only flag are handled by the base settings class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFileSortOrder;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Video list display and ordering settings.")
public class VideoListSettingsAdto extends BaseSettingsAdto {
	public VideoListSettingsAdto(Settings systemSettings, boolean readOnly) {
		// The base class receives the full settings and the read-only flag before the four
		// video-list values are copied here. The settings must not be null.
		super(systemSettings, readOnly);
		this.dashboardVideoDisplayMode = systemSettings.getDashboardVideoDisplayMode();
		this.dashboardVideoOrderByMode = systemSettings.getDashboardVideoOrderByMode();
		this.searchVideoDisplayMode = systemSettings.getSearchVideoDisplayMode();
		this.searchVideoOrderByMode = systemSettings.getSearchVideoOrderByMode();
	}

	@Schema(description = "Display mode for videos on the dashboard.", requiredMode = Schema.RequiredMode.REQUIRED)
	public Settings.VideoDisplayMode dashboardVideoDisplayMode;
	@Schema(description = "Sort order for videos on the dashboard.", requiredMode = Schema.RequiredMode.REQUIRED)
	public VideoFileSortOrder dashboardVideoOrderByMode;
	@Schema(description = "Display mode for videos in search results.", requiredMode = Schema.RequiredMode.REQUIRED)
	public Settings.VideoDisplayMode searchVideoDisplayMode;
	@Schema(description = "Sort order for videos in search results.", requiredMode = Schema.RequiredMode.REQUIRED)
	public VideoFileSortOrder searchVideoOrderByMode;
}
