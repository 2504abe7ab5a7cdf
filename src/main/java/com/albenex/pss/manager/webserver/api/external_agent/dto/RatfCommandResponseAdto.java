package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * The RATF part of a command response: the intervals a device holds, each a start and an end date,
 * and the id of a created RATF event.
 */
public class RatfCommandResponseAdto {
	@Schema(description = "The intervals, each a list of two dates: start and end")
	public List<List<Date>> intervals;

	@Schema(description = "The id of the created RATF event")
	public String reid;
}
