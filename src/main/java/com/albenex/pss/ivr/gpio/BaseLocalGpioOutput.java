/*
 * Holds the last requested value of a named GPIO output and forwards it to the subclass
 * applyValue. Requests that repeat the stored value are skipped. The value stays null until the
 * first set, and resendSetCommand re-applies the stored value.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.util.Log;

public abstract class BaseLocalGpioOutput implements LocalGpioOutput {

	private static final Log LOG = Log.makeLog();
	private final Object mutex = new Object();
	protected String name;
	private Boolean value;
	protected boolean activeWhenHigh;

	public BaseLocalGpioOutput(String name, boolean activeWhenHigh) {
		this.name = name;
		this.activeWhenHigh = activeWhenHigh;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setValue(boolean value) {
		synchronized (mutex) {
			// null means never set, so the first call always applies, even for false.
			if (this.value == null || value != this.value) {
				LOG.info("Setting GPIO output %s to %s", name, value);
				this.value = value;
				applyValue(value);
			}
		}
	}

	@Override
	public Boolean getValue() {
		synchronized (mutex) {
			return value;
		}
	}

	protected abstract void applyValue(boolean value);

	public void resendSetCommand() {
		synchronized (mutex) {
			// nothing to resend until a value has been set
			if (this.value != null) {
				applyValue(this.value);
			}
		}
	}
}
