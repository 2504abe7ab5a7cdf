package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The hardware an agent or device reports: ids, serial number, revision, chassis and battery,
 * network interfaces, SD cards and the upload speed it can manage.
 */
public class PssHardwareAdto {
	@Schema(description = "The device id")
	public String did;

	@Schema(description = "The serial number")
	public String serial;

	@Schema(description = "The hardware revision")
	public String hardwareRevision;

	@Schema(description = "The hardware component ids")
	public String hardwareIds;

	@Schema(description = "The chassis type")
	public String chassisType;

	@Schema(description = "The battery id")
	public String batteryId;

	@Schema(description = "An id of the device in an outside system")
	public String externalId;

	@Schema(description = "The MAC address")
	public String macAddress;

	@Schema(description = "The maximum upload speed, in bits per second")
	public Long maxUploadSpeed_bps;

	@Schema(description = "The network interfaces")
	public List<HardwareInterfaceAdto> interfaces;

	@Schema(description = "The ids of the SD cards")
	public SdCardIdAdto[] sdCardIds;
}
