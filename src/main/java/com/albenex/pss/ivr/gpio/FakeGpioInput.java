/*
 * A simulated GPIO input whose level is set directly as a level, a boolean, or a logical
 * GpioValue, starting from a default.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class FakeGpioInput extends BaseLocalSensor {

	private GpioValue defaultValue;

	public FakeGpioInput(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh,
			GpioValue defaultValue) {
		super(executor, name, displayName, activeWhenHigh);
		this.defaultValue = defaultValue;
		setGpioValue(defaultValue);
	}

	@Override
	public void setGpioLevel(GpioLevel level) {
		super.setGpioLevel(level);
	}

	public void setGpioLevel(boolean bool) {
		super.setGpioLevel(GpioLevel.fromBool(bool));
	}

	public void setGpioValue(GpioValue value) {
		// Compares with getGpioValue, which has already been mapped through activeWhenHigh.
		if (value == getGpioValue()) {
			return;
		}
		// null resets the input to the default.
		if (value == null) {
			value = defaultValue;
		}
		// Maps a logical value to a level; with activeWhenHigh false, ACTIVE becomes LOW.
		switch (value) {
		case UNKNOWN:
			super.setGpioLevel(GpioLevel.UNKNOWN);
			break;
		case INACTIVE:
			super.setGpioLevel(activeWhenHigh ? GpioLevel.LOW : GpioLevel.HIGH);
			break;
		case ACTIVE:
			super.setGpioLevel(activeWhenHigh ? GpioLevel.HIGH : GpioLevel.LOW);
			break;
		}
	}

	@Override
	public IvrPlatformConfigDto.SensorType getType() {
		return IvrPlatformConfigDto.SensorType.GPIO;
	}

	public GpioValue getDefault() {
		return defaultValue;
	}

}
