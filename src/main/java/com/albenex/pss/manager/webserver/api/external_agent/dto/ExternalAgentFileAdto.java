/*
 * Describes one file that an agent reports on a device, with its flags packed as bits into one int
 * and its recording UUID kept as text. Two helpers decode these values: getRecordingUuid parses
 * the text and returns null instead of throwing, and isRoutineRecording tests one flag bit.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A file a device holds, as its agent reports it: names, size, timing, flags, the operator and the
 * recording it belongs to.
 */
public class ExternalAgentFileAdto {
	/**
	 * Each flag is a separate single bit, so flags can be combined with bitwise OR. For example,
	 * DEFAULT_DOWNLOAD | VOLATILE gives 0x0011.
	 */
	public static final int FLAG_DEFAULT_DOWNLOAD = 0x0001;
	public static final int FLAG_DEFAULT_DELETE = 0x0002;
	public static final int FLAG_GPS_LOOKUP_AVAILABLE = 0x0004;
	public static final int FLAG_TRUST_FILE_TIME = 0x0008;
	public static final int FLAG_VOLATILE = 0x0010;
	public static final int FLAG_ROUTINE_RECORDING = 0x0020;

	@Schema(description = "The file's name when imported")
	public String importFile;

	@Schema(description = "The file's name on the device")
	public String deviceFile;

	@Schema(description = "The elements of a multi-element file")
	public List<ExternalAgentFileElementAdto> elements;

	@Schema(description = "The size in bytes")
	public long size;

	@Schema(description = "When the recording started")
	public Date startTimestamp;

	/**
	 * 90,000 ticks make one second, so a 10 s file reports 900000.
	 */
	@Schema(description = "The duration in 90 kHz ticks")
	public Long durationInTicks;

	@Schema(description = "Bitwise OR of the FLAG_ values")
	public int flags;

	@Schema(description = "The index of the file within its recording")
	public Integer fileIndex;

	@Schema(description = "The operator the file was recorded by")
	public DeviceOperatorMetadata operator;

	@Schema(description = "The UUID of the recording the file belongs to")
	public String recordingUuid;

	@Schema(description = "Whether the file is pre-recorded footage")
	public Boolean preRecording;

	@Schema(description = "The configured pre-record time, in seconds")
	public Integer cfgPreRecordSecs;

	@Schema(description = "Whether the file contains bookmarks")
	public Boolean containsBookmarks;

	@Schema(description = "The bookmarks placed after the recording ended")
	public PostRecordingBookmarkAdto[] postBookmarks;

	/** The recording UUID, or null when none is reported or it is malformed. */
	public UUID getRecordingUuid() {
		if (recordingUuid == null)
			return null;
		// Malformed text makes UUID.fromString throw IllegalArgumentException. It is caught here,
		// so callers need only check for null.
		try {
			return UUID.fromString(recordingUuid);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public boolean isRoutineRecording() {
		// True whenever bit 0x0020 is set, whatever the other bits are. For example, 0x0021 gives
		// true and 0x0001 gives false.
		return (flags & FLAG_ROUTINE_RECORDING) != 0;
	}
}
