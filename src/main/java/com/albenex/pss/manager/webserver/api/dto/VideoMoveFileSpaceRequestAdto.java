/*
 * Request body for moving a video between file spaces. Both paths are required, and the examples
 * show the same device folder and file name under a different store.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Request to move a video file from one file space to another.")
public class VideoMoveFileSpaceRequestAdto {
	@Schema(description = "The source file space path containing the video.", example = "/filestore1/device123/video.mp4", requiredMode = Schema.RequiredMode.REQUIRED)
	public String source;
	@Schema(description = "The destination file space path the video should be moved to.", example = "/filestore2/device123/video.mp4", requiredMode = Schema.RequiredMode.REQUIRED)
	public String destination;
}
