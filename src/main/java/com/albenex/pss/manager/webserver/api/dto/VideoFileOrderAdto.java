/*
 * Carries a single required sort order that the API applies to video file listings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VideoFileSortOrder;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Video file ordering configuration.")
public class VideoFileOrderAdto {
	@Schema(description = "The sort order to apply to video files.", requiredMode = Schema.RequiredMode.REQUIRED)
	public VideoFileSortOrder order;
}
