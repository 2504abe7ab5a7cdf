package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * An address the RTSP server serves output channels on, and the range of output channels
 * (indexes into the outputs, both ends included) that go out on it. The MAC addresses identify
 * the network interface, for servers with several. Stored in rtsp_output_ips.
 */
@Embeddable
public class RtspOutputIp implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;
	private String mac;
	private int assignedStart;
	private int assignedEnd;
	private String parentMac;

	protected RtspOutputIp() {
	}

	public RtspOutputIp(String address, String mac, int assignedStart, int assignedEnd, String parentMac) {
		this.address = address;
		this.mac = mac;
		this.assignedStart = assignedStart;
		this.assignedEnd = assignedEnd;
		this.parentMac = parentMac;
	}

	public String getAddress() {
		return address;
	}

	protected void setAddress(String address) {
		this.address = address;
	}

	public String getMac() {
		return mac;
	}

	protected void setMac(String mac) {
		this.mac = mac;
	}

	/** The first output channel served on the address. */
	public int getAssignedStart() {
		return assignedStart;
	}

	protected void setAssignedStart(int assignedStart) {
		this.assignedStart = assignedStart;
	}

	/** The last output channel served on the address. */
	public int getAssignedEnd() {
		return assignedEnd;
	}

	protected void setAssignedEnd(int assignedEnd) {
		this.assignedEnd = assignedEnd;
	}

	/** The MAC of the physical interface a virtual one belongs to, or null. */
	public String getParentMac() {
		return parentMac;
	}

	protected void setParentMac(String parentMac) {
		this.parentMac = parentMac;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RtspOutputIp that && assignedStart == that.assignedStart && assignedEnd == that.assignedEnd
				&& Objects.equals(address, that.address) && Objects.equals(mac, that.mac) && Objects.equals(parentMac, that.parentMac);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, mac, assignedStart, assignedEnd, parentMac);
	}

	@Override
	public String toString() {
		return address + " [" + assignedStart + "-" + assignedEnd + "]";
	}

	/** A copy for a settings copy. */
	@Override
	public RtspOutputIp clone() {
		return new RtspOutputIp(address, mac, assignedStart, assignedEnd, parentMac);
	}
}
