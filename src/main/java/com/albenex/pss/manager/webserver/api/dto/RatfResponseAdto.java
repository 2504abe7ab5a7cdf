/*
 * Bundles the result of a record-after-the-fact lookup: an error code, the available intervals and
 * the id of the recording to create.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * RatfResponseAdto holds error, available intervals and reid.
 **/
public class RatfResponseAdto {

	@Schema(description = "Error related to record after the fact retrieval")
	public String errorCode;
	
	@Schema(description = "List of available record after the fact intervals.")
	public List<RatfIntervalAdto> intervals;

	@Schema(description = "ID of the recording to be created.")
	public String reid;
	
	/**
	 * All three values are stored as given, so any of them may be null and the interval list is
	 * shared with the caller rather than copied.
	 */
	public RatfResponseAdto(String errorCode, List<RatfIntervalAdto> intervals, String reid) {
		this.errorCode = errorCode;
		this.intervals = intervals;
		this.reid = reid;
	}
	
}
