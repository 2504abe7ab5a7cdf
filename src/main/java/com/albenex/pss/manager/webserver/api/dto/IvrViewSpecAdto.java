/*
 * Selects a channel by index for an IVR view; the boxed Integer can be null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class IvrViewSpecAdto {

	public Integer channelIndex;
}
