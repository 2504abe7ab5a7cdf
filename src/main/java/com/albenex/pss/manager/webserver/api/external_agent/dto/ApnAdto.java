/*
 * Holds one APN entry's network codes, access point name and login, with the password marked
 * @JsonRedact.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

public class ApnAdto {
	public String mcc;
	public String mnc;
	public String apn;
	public String user;
	@JsonRedact
	public String password;
}
