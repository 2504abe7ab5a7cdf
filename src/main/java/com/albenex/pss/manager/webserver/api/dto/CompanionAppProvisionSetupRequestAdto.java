/*
 * Request payload that carries only the operator's user name for companion app provision setup.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CompanionAppProvisionSetupRequestAdto {

	public UserNameAdto operator;

}
