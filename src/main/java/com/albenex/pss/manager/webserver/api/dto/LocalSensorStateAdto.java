/*
 * Reports one local sensor's name, type and display name, with a GPIO value and a nullable numeric
 * value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gpio.GpioValue;

public class LocalSensorStateAdto {
	public String name;
	public IvrPlatformConfigDto.SensorType type;
	public String displayName;
	public GpioValue gpioValue;
	public Double numericValue;
}
