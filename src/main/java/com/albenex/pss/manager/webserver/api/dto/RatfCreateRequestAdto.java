/*
 * Carries the requested start and end times of a record-after-the-fact video.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * RatfCreateRequestAdto holds intervals to be recorded.
 **/
public class RatfCreateRequestAdto {

	@Schema(description = "Start time of the record after the fact video.")
	public Date start;

	@Schema(description = "End time of the record after the fact video.")
	public Date end;

	/**
	 * Both dates are stored as given, with no check that start precedes end or that either is
	 * non-null.
	 */
	public RatfCreateRequestAdto(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
	
}
