/*
 * An output with no hardware: each applied value is only logged, and polarity is fixed as
 * active-high.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.util.Log;

public class FakeGpioOutput extends BaseLocalGpioOutput {

	private static final Log LOG = Log.makeLog();

	public FakeGpioOutput(String name) {
		super(name, true);
	}

	@Override
	protected void applyValue(boolean value) {
		LOG.info("Fake GPIO %s set to %s", name, value);
	}

}
