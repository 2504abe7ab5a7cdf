/*
 * A gauge sensor given a fixed starting value in the constructor, so the first listener added
 * receives it. The default stays available through getDefaultValue after later setNumericValue
 * calls.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class FakeGaugeInput extends BaseLocalSensor {

	private Double defaultValue;

	public FakeGaugeInput(ScheduledExecutorService executor, String name, String displayName, Double defaultvalue) {
		super(executor, name, displayName, null);
		defaultValue = defaultvalue;
		setNumericValue(defaultvalue);
	}

	@Override
	public void setNumericValue(Double value) {
		super.setNumericValue(value);
	}

	@Override
	public IvrPlatformConfigDto.SensorType getType() {
		return IvrPlatformConfigDto.SensorType.GAUGE;
	}

	public Double getDefaultValue() {
		return defaultValue;
	}
}
