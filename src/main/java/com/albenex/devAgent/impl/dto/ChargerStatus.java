package com.albenex.devAgent.impl.dto;

/**
 * The charger state in a battery status a device agent reports; the names are the wire values.
 */
public enum ChargerStatus {
	unknown,
	charge,
	done
}
