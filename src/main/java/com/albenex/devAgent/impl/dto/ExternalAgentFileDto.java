/*
 * Plain data holder describing one file reported by an external agent, with its location, size,
 * timing, index and recording details. The flags field is a bit set built from the FLAG_ constants
 * below.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class ExternalAgentFileDto {
	public static final int FLAG_DEFAULT_DOWNLOAD          = 0x0001;
	public static final int FLAG_DEFAULT_DELETE            = 0x0002;
	public static final int FLAG_GPS_LOOKUP_AVAILABLE      = 0x0004;
	public static final int FLAG_TRUST_FILE_TIME           = 0x0008;
	public static final int FLAG_ROUTINE_RECORDING         = 0x0020;
	public static final int FLAG_RATF                      = 0x0040;
	public static final int FLAG_AUDIO_ONLY                = 0x0080;
	public static final int FLAG_STILL_IMAGE               = 0x0100;
	
	public String importFile;
	public String deviceFile;
	public List<ExternalAgentFileElementDto> elements;
	public long size;
	public Date startTimestamp;
	public Long durationInTicks;
	/**
	 * Bitwise OR of the FLAG_ constants; each constant is a single distinct bit, so test one with
	 * (flags & FLAG_X) != 0.
	 */
	public int flags;
	public Integer fileIndex;
	public JsonElement operator;
	public String recordingUuid;
}
