package com.albenex.pss.manager.model;

import com.albenex.pss.util.ConversionUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * When a device gives up a Wi-Fi network: if enabled, after the signal stays below the
 * percentage for the given number of seconds. The defaults are those given to networks stored
 * before thresholds existed: disabled, -80 dBm and 8 seconds.
 */
@Embeddable
public class SignalThreshold implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_SIGNAL_DBM = -80;
	public static final int DEFAULT_TIME_S = 8;

	private boolean enabled;
	private int signal_percent = ConversionUtil.signalThresholdDbmToPercent(DEFAULT_SIGNAL_DBM);
	private int time_s = DEFAULT_TIME_S;

	public SignalThreshold() {
	}

	public SignalThreshold(SignalThreshold copy) {
		this.enabled = copy.enabled;
		this.signal_percent = copy.signal_percent;
		this.time_s = copy.time_s;
	}

	@Column(name = "signal_threshold_enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Column(name = "signal_threshold_percent")
	public int getSignal_percent() {
		return signal_percent;
	}

	public void setSignal_percent(int signal_percent) {
		this.signal_percent = signal_percent;
	}

	@Column(name = "signal_threshold_time_s")
	public int getTime_s() {
		return time_s;
	}

	public void setTime_s(int time_s) {
		this.time_s = time_s;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SignalThreshold that && enabled == that.enabled
				&& signal_percent == that.signal_percent && time_s == that.time_s;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, signal_percent, time_s);
	}

	@Override
	public String toString() {
		return enabled ? (signal_percent + "% for " + time_s + "s") : "off";
	}
}
