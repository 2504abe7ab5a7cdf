/*
 * Subscription-creation request that adds an array of names.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceGroupSubscriptionAdto extends CreateSubscriptionRequestAdto {

  public String[] name;

}
