/*
 * Holds pan, tilt and zoom as boxed Doubles, so any of the three can be null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class PtzControlAdto {
	public Double pan;
	public Double tilt;
	public Double zoom;
}
