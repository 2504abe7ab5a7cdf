/*
 * Reports one IVR input's name, its kind (IP camera or WMIC) and its recording state, using the
 * two enums declared here.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class IvrInputStateAdto
{
	public enum IvrInputType {
		IP_CAMERA,
		WMIC
	}

	public enum IvrInputState {
		UNCONFIGURED,
		NO_CARRIER,
		NOT_RECORDING,
		RECORDING_MUTED,
		RECORDING_NOT_MUTED
	}

	public String inputName;
	public IvrInputType type;
	public IvrInputState state ;

}
