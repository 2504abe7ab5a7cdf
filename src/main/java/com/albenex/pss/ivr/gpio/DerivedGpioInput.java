/*
 * A GPIO sensor with no pin of its own, whose level is pushed in through setGpioLevel; its display
 * name is the same as its name.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class DerivedGpioInput extends BaseLocalSensor {

	public DerivedGpioInput(ScheduledExecutorService executor, String name, boolean activeWhenHigh) {
		super(executor, name, name, activeWhenHigh);
	}

	@Override
	public void setGpioLevel(GpioLevel level) {
		super.setGpioLevel(level);
	}

	@Override
	public IvrPlatformConfigDto.SensorType getType() {
		return IvrPlatformConfigDto.SensorType.GPIO;
	}

}
