package com.albenex.pss.manager.logic.ccvault.device.conf;

/**
 * Base URL for the identity management service.
 */
public class IdmUrl implements Param {

  public String baseurl;

}
