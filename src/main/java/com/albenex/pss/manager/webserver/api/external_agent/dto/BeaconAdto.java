/*
 * Describes one beacon; boxed fields stay null when absent from input.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class BeaconAdto {
  public String name;
  public Boolean nrz;
  public String address;
  public Integer nrz_min_rssi;
}
