/*
 * A plain data holder for one device's entry in an agent's status report, with public fields that
 * callers read and set directly and no behaviour of its own. Every field has a reference or boxed
 * type (Long, Integer, Boolean, lists, objects), so each can be null, and that is what lets an
 * incremental report leave a value out. The nested class holds the push upload counters, and the
 * other fields point to the report's other types for location, metadata, files, streams and
 * status.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The status of one device in an agent's status report. In an incremental report a null field
 * means no change; in a full report it means the value is absent.
 */
public class ExternalAgentDeviceAdto {
	/** How many videos wait on the device to be pushed up, and their total size. */
	public static class PushUploadStatusAdto {
		/**
		 * Boxed, like the count below, so a report can carry either one, both or neither.
		 */
		@Schema(description = "The total size of the videos awaiting upload, in bytes")
		public Long videosAwaitingUploadSize;

		@Schema(description = "The number of videos awaiting upload")
		public Integer videosAwaitingUploadCount;
	}

	/**
	 * The key that ties this entry to a device; every other field describes the device it names.
	 */
	@Schema(description = "The device id")
	public String did;

	@Schema(description = "The device short id")
	public String shortId;

	@Schema(description = "The device type")
	public AgentDeviceType type;

	@Schema(description = "The connection status")
	public ExternalAgentDeviceStatus status;

	@Schema(description = "The error, when the status is ERROR")
	public ErrorAdto error;

	@Schema(description = "The assignment the device carries when roaming from another site")
	public RoamingInfoAdto roamingInfo;

	@Schema(description = "Where the device is")
	public ExternalAgentDeviceLocationAdto location;

	@Schema(description = "The assignment metadata the device holds")
	public ExternalAgentDeviceMetadataAdto metadata;

	@Schema(description = "The device configuration")
	public DeviceConfigurationAdto configuration;

	/**
	 * This list and the one below report changes since the last report, not a full inventory. New
	 * files come with full details, while deleted files are given only as name strings.
	 */
	@Schema(description = "Files found on the device since the last report")
	public List<ExternalAgentFileAdto> discoveredFiles;

	@Schema(description = "Device files deleted since the last report")
	public List<String> deletedFiles;

	/**
	 * Boxed rather than boolean, so null can stand for no value instead of being read as false.
	 */
	@Schema(description = "Whether the device asks not to be sent idle")
	public Boolean suppressIdle;

	@Schema(description = "The battery status")
	public BatteryStatus batteryStatus;

	@Schema(description = "The firmware upgrade status")
	public UpgradeStatus upgradeStatus;

	@Schema(description = "The firmware")
	public PssFirmwareAdto firmware;

	@Schema(description = "The hardware")
	public PssHardwareAdto hardware;

	/**
	 * Plain strings rather than an enum, so any capability name the agent sends fits without a
	 * change to this class.
	 */
	@Schema(description = "The device capabilities")
	public List<String> deviceCapabilities;

	@Schema(description = "The FIPS status")
	public FipsStatusAdto fipsStatus;

	@Schema(description = "The cameras that can be streamed")
	public List<ExternalAgentDeviceCameraAdto> cameras;

	@Schema(description = "The microphones that can be streamed")
	public List<ExternalAgentDeviceMicrophoneAdto> mics;

	@Schema(description = "The recording state")
	public DeviceRecordingState recording;

	@Schema(description = "Whether the web socket stream is available")
	public DeviceStreamState wsStream;

	@Schema(description = "Whether the WebRTC stream is available")
	public DeviceStreamState webRtcStream;

	@Schema(description = "The latest GPS fix")
	public ExternalAgentGeoFixAdto geoLocation;

	@Schema(description = "The state of the device inputs")
	public List<ExternalAgentGpioStatus> gpioStatus;

	/**
	 * This field and the one below are Gson JsonObject trees rather than typed classes, so this
	 * class does not fix the structure of either pairing database.
	 */
	@Schema(description = "The Bluetooth LE pairing database")
	public JsonObject blePairings;

	@Schema(description = "The Bluetooth pairing database")
	public JsonObject bluetoothPairings;

	@Schema(description = "The self test results")
	public SelfTestErrorsAdto selfTest;

	/**
	 * The nested type above, whose size and count fields can each be null on their own.
	 */
	@Schema(description = "The push upload status")
	public PushUploadStatusAdto pushUploadStatus;

	@Schema(description = "The mobile network status")
	public ExternalAgentGsmStatusAdto gsmStatus;

	@Schema(description = "Events on the device, such as escalations")
	public List<ExternalAgentEventAdto> events;

	@Schema(description = "The device's check of the server")
	public ExternalAgentSecurityAdto security;
}
