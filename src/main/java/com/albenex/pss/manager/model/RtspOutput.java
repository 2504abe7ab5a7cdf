package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * One output channel of the RTSP server: which operator's device, or which device, it shows,
 * and the panel of the video wall it goes to. An output names either an operator or a device,
 * depending on how channels are assigned; the other is left empty. Stored in rtsp_outputs.
 */
@Embeddable
public class RtspOutput implements Serializable {
	private static final long serialVersionUID = 1L;

	private PssUserOrGroup operator;
	private Device device;
	private Integer tvmPanelIndex;
	private Date lockedTimeStamp;

	protected RtspOutput() {
	}

	public RtspOutput(PssUserOrGroup operator, Device device, Integer tvmPanelIndex, Date lockedTimeStamp) {
		this.operator = operator;
		this.device = device;
		this.tvmPanelIndex = tvmPanelIndex;
		this.lockedTimeStamp = lockedTimeStamp;
	}

	/** The operator whose assigned device the output shows, or null. */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "operator_id")
	public PssUserOrGroup getOperator() {
		return operator;
	}

	public void setOperator(PssUserOrGroup operator) {
		this.operator = operator;
	}

	/** The device the output shows, or null. */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id")
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/** The video wall panel the output goes to, or null. */
	public Integer getTvmPanelIndex() {
		return tvmPanelIndex;
	}

	public void setTvmPanelIndex(Integer tvmPanelIndex) {
		this.tvmPanelIndex = tvmPanelIndex;
	}

	/** When the output was locked to what it shows, so automatic assignment leaves it; null if not locked. */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLockedTimeStamp() {
		return lockedTimeStamp;
	}

	public void setLockedTimeStamp(Date lockedTimeStamp) {
		this.lockedTimeStamp = lockedTimeStamp;
	}

	@Transient
	public boolean isOperatorOutput() {
		return operator != null;
	}

	@Transient
	public boolean isDeviceOutput() {
		return device != null;
	}

	@Override
	public String toString() {
		return "RtspOutput[" + (operator != null ? "operator " + operator.getUsername() : device != null ? "device " + device.getId() : "none")
				+ (tvmPanelIndex == null ? "" : " panel " + tvmPanelIndex) + "]";
	}

	/** A copy for a settings copy: same operator and device, its own lock time stamp. */
	@Override
	public RtspOutput clone() {
		return new RtspOutput(operator, device, tvmPanelIndex,
				lockedTimeStamp != null ? new Date(lockedTimeStamp.getTime()) : null);
	}
}
