/*
 * Represents one record-after-the-fact interval as a start and end date, built either from two
 * dates or from a two-element list.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * RatfIntervalAdto holds an interval (list of two dates - start and end).
 **/
public class RatfIntervalAdto {

	@Schema(description = "Start time of the record after the fact interval.")
	public Date start;

	@Schema(description = "End time of the record after the fact interval.")
	public Date end;

	/**
	 * Reads the list by position, so index 0 is the start and index 1 the end; a list shorter than
	 * two throws IndexOutOfBoundsException and extra elements are ignored.
	 */
	public RatfIntervalAdto(List<Date> input) {
		this.start = input.get(0);
		this.end = input.get(1);
	}
	
	public RatfIntervalAdto(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
	
}
