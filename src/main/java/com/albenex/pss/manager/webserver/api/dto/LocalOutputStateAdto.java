/*
 * Pairs a local output's name with its current GPIO value.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.ivr.gpio.GpioValue;

public class LocalOutputStateAdto {
	public String name;
	public GpioValue state;
}
