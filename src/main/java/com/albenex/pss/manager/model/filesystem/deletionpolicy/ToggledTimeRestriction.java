package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import java.io.Serializable;
import java.util.Objects;

/**
 * A rule of a deletion policy that can be switched on and off, with the number of seconds it
 * keeps something for. The seconds are kept while the rule is off, so switching it back on
 * restores the time.
 */
public class ToggledTimeRestriction implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private long seconds;

	public ToggledTimeRestriction() {
	}

	public ToggledTimeRestriction(boolean enabled, long seconds) {
		this.enabled = enabled;
		this.seconds = seconds;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ToggledTimeRestriction that && enabled == that.enabled && seconds == that.seconds;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, seconds);
	}

	@Override
	public String toString() {
		return "{enabled=" + enabled + ", seconds=" + seconds + "}";
	}
}
