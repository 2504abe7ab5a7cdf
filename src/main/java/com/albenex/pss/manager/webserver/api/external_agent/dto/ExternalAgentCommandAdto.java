/*
 * Describes one command for an external agent as a single flat object: a type plus just the fields
 * that this type needs. Each factory goes through the private constructor, which sets the type and
 * the device id. Agent-wide commands (RFID state, rate limit, RFID config) pass a null device id.
 * Dock controller configuration commands also pass a null device id and address the controller by
 * serial. Factories fill only their own type's fields. The id stays 0 until a caller numbers the
 * command.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSettingsAdto;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * A command the server queues for an external agent, delivered on the agent's feed. The static
 * factories build one command of each type; fields a command does not use stay null.
 */
public class ExternalAgentCommandAdto {
	/** The command types; the agent answers each with an {@link ExternalAgentCommandResponseAdto}. */
	public enum CommandType {
		/**
		 * Some types, such as SAVE_OBJECT and GET_CERTIFICATES, have no factory in this class, so
		 * their fields must be set directly on an object.
		 */
		GET_DEVICE_CONFIGURATION,
		UPDATE_DEVICE_CONFIGURATION,
		UPLOAD,
		DELETE_FILE,
		DEVICE_IDLE,
		SAVE_OBJECT,
		ASSIGN,
		UNASSIGN,
		UPDATE_RFID_STATE,
		UPGRADE_FIRMWARE,
		RESTART,
		UPLOAD_LOGS,
		FACTORY_RESET,
		SET_DC_CONFIG,
		SET_DC_SETTINGS,
		SET_DC_BAS_CONFIG,
		DC_DISABLE_BAS,
		RATE_LIMIT,
		WS_STREAM_CONNECT,
		REC_CTL_START,
		REC_CTL_STOP,
		SET_RFID_CONFIG,
		GET_FILE_SIGNATURE,
		GET_CERTIFICATES,
		GENERATE_CERTIFICATE,
		FILE_UPLOAD_COMPLETE,
		SET_FIPS_MODE,
		GET_STATE_CAPTURE,
		WEB_RTC_INITIATE,
		WEB_RTC_SDP_ANSWER,
		WEB_RTC_STOP,
		GET_RATF_INTERVALS,
		RATF_CREATE,
		VMA_ENROLL,
		VMA_SET_SECURITY_MODE,
		CONNECTION_INFO_UPDATED,
		TEST_CONNECTION
	}

	/**
	 * None of the factories sets this, so a factory-built command carries 0 here until it is
	 * numbered.
	 */
	@Schema(description = "The command id, unique across agents; the response carries the same id")
	public int id;

	@Schema(description = "The command type")
	public CommandType type;

	/**
	 * This is null for commands aimed at the agent itself, and for dock controller configuration,
	 * which uses serial.
	 */
	@Schema(description = "The device the command is for")
	public String did;

	@Schema(description = "The serial number of the dock controller the command is for")
	public String serial;

	@Schema(description = "The device file the command applies to")
	public String file;

	@Schema(description = "The element of the device file to upload")
	public String element;

	/**
	 * The Upload factory takes a primitive long, so an upload command built there always carries
	 * an offset, even if it is 0.
	 */
	@Schema(description = "The byte offset to upload from")
	public Long offset;

	@Schema(description = "The URL to upload to, or to connect to")
	public String url;

	@Schema(description = "The upload rate limit in bytes per second; null means unlimited")
	public Long maxBytesPerSecond;

	@Schema(description = "The rate limit for the agent; null means unlimited")
	public Long rateLimit;

	@Schema(description = "Whether a file is deleted even if it has not been uploaded")
	public Boolean force;

	@Schema(description = "Whether a factory reset also deletes the eSIM profiles")
	public Boolean deleteEsim;

	@Schema(description = "Whether FIPS mode is to be enabled")
	public Boolean fipsEnabled;

	@Schema(description = "The state to show on the agent's RFID reader: success, failure, awaitTag or shortSuccess")
	public String rfidState;

	/**
	 * This is a raw JSON tree, passed on to the device without being checked against a typed
	 * schema here.
	 */
	@Schema(description = "The configuration to apply to the device")
	public JsonObject deviceConfiguration;

	@Schema(description = "The assignment metadata for the device")
	public ExternalAgentDeviceMetadataAdto metadata;

	@Schema(description = "The firmware image to upgrade to")
	public String upgradeImageId;

	@Schema(description = "The dock controller configuration")
	public DockControllerConfiguration dockControllerConfiguration;

	@Schema(description = "The dock controller BAS configuration")
	public DockControllerBasConfiguration basConfiguration;

	@Schema(description = "The dock controller settings")
	public DockControllerSettingsAdto dockControllerSettings;

	@Schema(description = "The RFID reader configuration")
	public RfidReaderConfigAdto rfidConfig;

	@Schema(description = "The stream URI to connect to")
	public String uri;

	/**
	 * No factory in this class sets this, so stream commands built by WsStreamConnect leave it
	 * null and set only the timeout.
	 */
	@Schema(description = "The delay between stream connection attempts, in seconds")
	public Integer retry_delay_s;

	@Schema(description = "How long to keep trying to connect the stream, in seconds")
	public Integer retry_timeout_s;

	@Schema(description = "The camera to stream")
	public String camera;

	@Schema(description = "The microphone to stream")
	public String mic;

	@Schema(description = "What the certificate to generate a key for is used for")
	public GenerateCertificatePurpose purpose;

	@Schema(description = "The specification of the key and certificate request to generate")
	public GenerateKeySpecAdto keySpec;

	@Schema(description = "The upload event that has completed")
	public String eventId;

	@Schema(description = "The start of the RATF interval")
	public Date start;

	@Schema(description = "The end of the RATF interval")
	public Date end;

	@Schema(description = "The VMA root certificate, PEM encoded")
	public String pemData;

	@Schema(description = "The VMA CA certificates, PEM encoded, in priority order")
	public List<String> pemDataList;

	@Schema(description = "The security mode to set")
	public String securityMode;

	@Schema(description = "The API host to test the connection to")
	public String apiHost;

	@Schema(description = "The API port to test the connection to")
	public Integer apiPort;

	@Schema(description = "Whether the connection test uses TLS")
	public Boolean apiSsl;

	@Schema(description = "The WebRTC session description (SDP) answered to the device's offer")
	public String sdp;

	/**
	 * Leaves every field unset: the type is null and the id is 0.
	 */
	public ExternalAgentCommandAdto() {
	}

	/**
	 * Because every factory passes through here, a factory-built command always has a type; the
	 * device id may still be null.
	 */
	private ExternalAgentCommandAdto(CommandType type, String did) {
		this.type = type;
		this.did = did;
	}

	public static ExternalAgentCommandAdto GetDeviceConfiguration(String did) {
		return new ExternalAgentCommandAdto(CommandType.GET_DEVICE_CONFIGURATION, did);
	}

	/**
	 * The configuration object is stored as given, not copied, so a later change to it by the
	 * caller also changes the queued command.
	 */
	public static ExternalAgentCommandAdto UpdateDeviceConfiguration(String did, JsonObject configuration) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.UPDATE_DEVICE_CONFIGURATION, did);
		cmd.deviceConfiguration = configuration;
		return cmd;
	}

	public static ExternalAgentCommandAdto Upload(String did, String file, String element, String url, long offset,
			Long maxBytesPerSecond) {
		// Example: offset 1024 and maxBytesPerSecond null ask the agent to send the element from
		// byte 1024 on, with no rate cap.
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.UPLOAD, did);
		cmd.file = file;
		cmd.element = element;
		cmd.url = url;
		cmd.offset = offset;
		cmd.maxBytesPerSecond = maxBytesPerSecond;
		return cmd;
	}

	/**
	 * The force flag is always set, either true or false, so the agent never sees it missing on a
	 * delete command.
	 */
	public static ExternalAgentCommandAdto Delete(String did, String file, boolean force) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.DELETE_FILE, did);
		cmd.file = file;
		cmd.force = force;
		return cmd;
	}

	/** An assign command, or an unassign command when unassign is set. */
	public static ExternalAgentCommandAdto Assign(String did, ExternalAgentDeviceMetadataAdto metadata, boolean unassign) {
		// The same metadata goes with both types; only the unassign flag picks between ASSIGN and
		// UNASSIGN.
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(unassign ? CommandType.UNASSIGN : CommandType.ASSIGN, did);
		cmd.metadata = metadata;
		return cmd;
	}

	public static ExternalAgentCommandAdto UpgradeFirmware(String did, String imageId) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.UPGRADE_FIRMWARE, did);
		cmd.upgradeImageId = imageId;
		return cmd;
	}

	public static ExternalAgentCommandAdto Restart(String did) {
		return new ExternalAgentCommandAdto(CommandType.RESTART, did);
	}

	/** Tells the agent what its RFID reader is to show about the last scan. */
	public static ExternalAgentCommandAdto UpdateRfidState(String rfidState) {
		// This command has no device id, because it is meant for the agent's reader and not for a
		// device.
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.UPDATE_RFID_STATE, null);
		cmd.rfidState = rfidState;
		return cmd;
	}

	/** Tells the device the server has nothing more for it for now. */
	public static ExternalAgentCommandAdto DeviceIdle(String did) {
		return new ExternalAgentCommandAdto(CommandType.DEVICE_IDLE, did);
	}

	public static ExternalAgentCommandAdto FactoryReset(String did, boolean deleteEsim) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.FACTORY_RESET, did);
		cmd.deleteEsim = deleteEsim;
		return cmd;
	}

	/** Starts or stops recording on the device. */
	public static ExternalAgentCommandAdto RecordingControl(String did, boolean start) {
		return new ExternalAgentCommandAdto(start ? CommandType.REC_CTL_START : CommandType.REC_CTL_STOP, did);
	}

	public static ExternalAgentCommandAdto SetFipsMode(String did, boolean enabled) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.SET_FIPS_MODE, did);
		cmd.fipsEnabled = enabled;
		return cmd;
	}

	public static ExternalAgentCommandAdto UploadLogs(String did, String url) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.UPLOAD_LOGS, did);
		cmd.url = url;
		return cmd;
	}

	/**
	 * The controller is addressed by serial with a null device id, unlike the settings and
	 * disable-BAS commands, which use did.
	 */
	public static ExternalAgentCommandAdto ConfigureDockController(String serial, DockControllerConfiguration config) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.SET_DC_CONFIG, null);
		cmd.serial = serial;
		cmd.dockControllerConfiguration = config;
		return cmd;
	}

	public static ExternalAgentCommandAdto ConfigureDockControllerBasConfig(String serial, DockControllerBasConfiguration config) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.SET_DC_BAS_CONFIG, null);
		cmd.serial = serial;
		cmd.basConfiguration = config;
		return cmd;
	}

	/**
	 * This one takes a device id, not a serial, unlike the two configuration commands above it.
	 */
	public static ExternalAgentCommandAdto DockControllerDisableBas(String did) {
		return new ExternalAgentCommandAdto(CommandType.DC_DISABLE_BAS, did);
	}

	public static ExternalAgentCommandAdto ConfigureDockControllerSettings(String did, DockControllerSettingsAdto settings) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.SET_DC_SETTINGS, did);
		cmd.dockControllerSettings = settings;
		return cmd;
	}

	/**
	 * A null rate limit is passed through as is; per the field's schema, that means unlimited.
	 */
	public static ExternalAgentCommandAdto RateLimit(Long rateLimit) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.RATE_LIMIT, null);
		cmd.rateLimit = rateLimit;
		return cmd;
	}

	public static ExternalAgentCommandAdto SetRfidConfig(RfidReaderConfigAdto rfidConfig) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.SET_RFID_CONFIG, null);
		cmd.rfidConfig = rfidConfig;
		return cmd;
	}

	/**
	 * The URL goes into uri, not url, so toString prints it in the uri slot. The timeout fills
	 * retry_timeout_s, and the delay stays unset.
	 */
	public static ExternalAgentCommandAdto WsStreamConnect(String did, String url, int timeoutSecs, String camera, String mic) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.WS_STREAM_CONNECT, did);
		cmd.uri = url;
		cmd.retry_timeout_s = timeoutSecs;
		cmd.camera = camera;
		cmd.mic = mic;
		return cmd;
	}

	/**
	 * Only the camera and mic are sent. The SDP exchange follows through WebRtcSdpAnswer and ends
	 * with WebRtcStop.
	 */
	public static ExternalAgentCommandAdto WebRtcInitiate(String did, String camera, String mic) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.WEB_RTC_INITIATE, did);
		cmd.camera = camera;
		cmd.mic = mic;
		return cmd;
	}

	public static ExternalAgentCommandAdto WebRtcSdpAnswer(String did, String sdp) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.WEB_RTC_SDP_ANSWER, did);
		cmd.sdp = sdp;
		return cmd;
	}

	public static ExternalAgentCommandAdto WebRtcStop(String did) {
		return new ExternalAgentCommandAdto(CommandType.WEB_RTC_STOP, did);
	}

	public static ExternalAgentCommandAdto GetFileSignature(String did, String file) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.GET_FILE_SIGNATURE, did);
		cmd.file = file;
		return cmd;
	}

	/**
	 * Both the purpose and the key spec are stored as given; a null for either travels as a
	 * missing field.
	 */
	public static ExternalAgentCommandAdto GenerateCertificate(String did, GenerateCertificatePurpose purpose, GenerateKeySpecAdto keySpec) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.GENERATE_CERTIFICATE, did);
		cmd.purpose = purpose;
		cmd.keySpec = keySpec;
		return cmd;
	}

	public static ExternalAgentCommandAdto FileUploadComplete(String did, String eventId) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.FILE_UPLOAD_COMPLETE, did);
		cmd.eventId = eventId;
		return cmd;
	}

	public static ExternalAgentCommandAdto GetStateCapture(String did) {
		return new ExternalAgentCommandAdto(CommandType.GET_STATE_CAPTURE, did);
	}

	public static ExternalAgentCommandAdto RatfIntervals(String did) {
		return new ExternalAgentCommandAdto(CommandType.GET_RATF_INTERVALS, did);
	}

	/**
	 * The interval dates are stored as the same objects the caller passed in, not copies.
	 */
	public static ExternalAgentCommandAdto RatfCreate(String did, Date start, Date end) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.RATF_CREATE, did);
		cmd.start = start;
		cmd.end = end;
		return cmd;
	}

	public static ExternalAgentCommandAdto VmaEnroll(String did, String pemData) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.VMA_ENROLL, did);
		cmd.pemData = pemData;
		return cmd;
	}

	/**
	 * Builds the single-certificate command first, then adds the full list. The priority
	 * certificate therefore appears in pemData, and the list carries all the certificates.
	 */
	public static ExternalAgentCommandAdto VmaEnroll(String did, String priorityPem, List<String> allPem) {
		ExternalAgentCommandAdto cmd = VmaEnroll(did, priorityPem);
		cmd.pemDataList = allPem;
		return cmd;
	}

	/**
	 * A null mode gives a null securityMode; otherwise the enum constant's name is sent, for
	 * example name() of the chosen mode.
	 */
	public static ExternalAgentCommandAdto VmaSetSecurityMode(String did, VmaSecurityConfig.VmaSecurityMode mode) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.VMA_SET_SECURITY_MODE, did);
		cmd.securityMode = mode == null ? null : mode.name();
		return cmd;
	}

	/**
	 * This builds the same VMA_SET_SECURITY_MODE type as VmaSetSecurityMode; only the enum the
	 * mode name comes from differs.
	 */
	public static ExternalAgentCommandAdto SetSecurityMode(String did, VmSecurityConfig.VmSecurityMode mode) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.VMA_SET_SECURITY_MODE, did);
		cmd.securityMode = mode == null ? null : mode.name();
		return cmd;
	}

	public static ExternalAgentCommandAdto ConnectionInfoUpdate(String did) {
		return new ExternalAgentCommandAdto(CommandType.CONNECTION_INFO_UPDATED, did);
	}

	/**
	 * The port and the TLS flag are primitive parameters, so all three test fields are always
	 * present.
	 */
	public static ExternalAgentCommandAdto TestConnection(String did, String apiHost, int apiPort, boolean apiSsl) {
		ExternalAgentCommandAdto cmd = new ExternalAgentCommandAdto(CommandType.TEST_CONNECTION, did);
		cmd.apiHost = apiHost;
		cmd.apiPort = apiPort;
		cmd.apiSsl = apiSsl;
		return cmd;
	}

	@Override
	public String toString() {
		// Only the identifying fields are shown, and any null part is skipped. Example: id 7,
		// UPLOAD, device D1, file f, url u and no serial gives "Command[7 UPLOAD D1 f u]".
		return "Command[" + id + " " + type + (did == null ? "" : " " + did) + (serial == null ? "" : " " + serial)
				+ (file == null ? "" : " " + file) + (url == null ? "" : " " + url) + (uri == null ? "" : " " + uri) + "]";
	}
}
