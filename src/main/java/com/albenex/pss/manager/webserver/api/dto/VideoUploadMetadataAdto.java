package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * Marks this class as an XML root element under its own class name, so it can be read from an XML
 * body as well as JSON.
 */
@XmlRootElement(name = "VideoUploadMetadataAdto")
@Schema(description = "Metadata for uploading a new video file.")
public class VideoUploadMetadataAdto {
	@Schema(description = "Unique identifier for the device.")
	public String deviceLongId;

	@Schema(description = "Display name for the device.")
	public String deviceName;

	@Schema(description = "If true, device will be created if not found in database.")
	public boolean createDeviceIfMissing;

	/**
	 * Leaving this null makes the logged-in user the recording operator, as the schema text
	 * states.
	 */
	@Schema(description = "The operator who recorded the video. If null, the logged in user is used.")
	public UserNameAdto operator;

	@Schema(description = "Start time of the video recording.")
	public Date startTime;

	@Schema(description = "End time of the video recording.")
	public Date endTime;

	@Schema(description = "Unique file name for this device.", requiredMode = Schema.RequiredMode.REQUIRED)
	public String fileName;
}
