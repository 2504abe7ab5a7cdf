/*
 * Builds simulated sensors and outputs from config, with no process or hardware behind them;
 * shutdown does nothing.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class FakeIOController implements IOController {

	private ScheduledExecutorService executor;

	public FakeIOController(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public BaseLocalSensor createSensorInput(IvrPlatformConfigDto.Sensor inputConfig) {
		// Chosen by data name. "IGN" starts ACTIVE, the listed digital inputs and "LOW_VBAT" start
		// INACTIVE, and "VBAT" and "GPS_SPD" become gauges at 12.0 and 30.0. Any other name
		// becomes a GPIO input at UNKNOWN. A null data throws NullPointerException in the String
		// switch.
		switch (inputConfig.data) {
		case "IGN":
			return new FakeGpioInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh,
					GpioValue.ACTIVE);
		case "DI1":
		case "DI2":
		case "DI3":
		case "DI4":
		case "EDI1":
		case "EDI2":
		case "EDI3":
		case "EDI5":
		case "EDI6":
		case "EDI7":
		case "LOW_VBAT":
			return new FakeGpioInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh,
					GpioValue.INACTIVE);
		case "VBAT":
			return new FakeGaugeInput(executor, inputConfig.name, inputConfig.displayName, 12.0);
		case "GPS_SPD":
			return new FakeGaugeInput(executor, inputConfig.name, inputConfig.displayName, 30.0);
		default:
			return new FakeGpioInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh,
					GpioValue.UNKNOWN);
		}
	}

	@Override
	public BaseLocalGpioOutput createGpioOutput(IvrPlatformConfigDto.Sensor output) {
		// Polarity from the config is not used; every fake output is active-high.
		return new FakeGpioOutput(output.name);
	}

}
