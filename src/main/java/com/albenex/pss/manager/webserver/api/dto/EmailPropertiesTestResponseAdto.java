/*
 * Result of an email properties test: a success flag and an error message, both set by the
 * constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class EmailPropertiesTestResponseAdto {

	public boolean successful;
	public String errorMessage;

	public EmailPropertiesTestResponseAdto(boolean successful, String errorMessage) {
		this.errorMessage = errorMessage;
		this.successful = successful;
	}

}
