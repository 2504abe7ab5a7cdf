package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Where an agent reports a device to be: in a dock, at a transfer station, on a USB base, on USB,
 * on WiFi or on LTE, with the docking count and whether uploads are allowed there.
 */
public class ExternalAgentDeviceLocationAdto {
	/** A transfer station location: the station and the room it is in. */
	public static class TransferStationLocationAdto {
		@Schema(description = "The transfer station name")
		public String station;
		@Schema(description = "The room the transfer station is in")
		public String room;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			TransferStationLocationAdto that = (TransferStationLocationAdto) o;
			return Objects.equals(station, that.station) && Objects.equals(room, that.room);
		}

		@Override
		public int hashCode() {
			return Objects.hash(station, room);
		}
	}

	/** A USB base location, identified by the base's identifier. */
	public static class UsbBaseLocationAdto {
		@Schema(description = "The USB base identifier")
		public String identifier;

		@Override
		public boolean equals(Object o) {
			return o instanceof UsbBaseLocationAdto && Objects.equals(identifier, ((UsbBaseLocationAdto) o).identifier);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(identifier);
		}
	}

	@Schema(description = "The dock controller the device is docked in")
	public DockControllerLocationAdto dockController;

	@Schema(description = "The transfer station the device is at")
	public TransferStationLocationAdto transferStation;

	@Schema(description = "The USB base the device is on")
	public UsbBaseLocationAdto usbBase;

	@Schema(description = "Set when the device is connected over USB")
	public UsbLocationAdto usb;

	@Schema(description = "The WiFi network the device is on")
	public WifiLocationAdto wifi;

	@Schema(description = "The LTE network the device is on")
	public LteLocationAdto lte;

	@Schema(description = "Whether the device is docked")
	public Boolean docked;

	@Schema(description = "How many times the device has been docked; changes on each docking")
	public Integer dockingCount;

	@Schema(description = "Whether uploads are allowed at this location; null leaves it to the configuration")
	public Boolean uploadEnabled;

	@Schema(description = "The upload speed available at this location, in bits per second")
	public Long maxUploadSpeed_bps;

	/**
	 * Whether two reports name the same place (dock controller, transfer station, USB base, USB or
	 * WiFi network), ignoring the docked state, docking count and upload flag. Two nulls are the
	 * same place.
	 */
	public static boolean areSameLocation(ExternalAgentDeviceLocationAdto a, ExternalAgentDeviceLocationAdto b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return Objects.equals(a.dockController, b.dockController) && Objects.equals(a.transferStation, b.transferStation)
				&& Objects.equals(a.usbBase, b.usbBase) && Objects.equals(a.usb, b.usb) && Objects.equals(a.wifi, b.wifi);
	}

	public boolean isDocked() {
		return Boolean.TRUE.equals(docked);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAgentDeviceLocationAdto that = (ExternalAgentDeviceLocationAdto) o;
		return Objects.equals(dockController, that.dockController) && Objects.equals(transferStation, that.transferStation)
				&& Objects.equals(usbBase, that.usbBase) && Objects.equals(usb, that.usb) && Objects.equals(wifi, that.wifi)
				&& Objects.equals(lte, that.lte) && Objects.equals(docked, that.docked)
				&& Objects.equals(dockingCount, that.dockingCount) && Objects.equals(uploadEnabled, that.uploadEnabled)
				&& Objects.equals(maxUploadSpeed_bps, that.maxUploadSpeed_bps);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dockController, transferStation, usbBase, usb, wifi, lte, docked, dockingCount);
	}
}
