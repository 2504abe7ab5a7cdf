/*
 * Groups the BLE settings blocks and a list of beacons; pairings stays a raw Gson JsonObject tree
 * rather than binding to a typed class.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.google.gson.JsonObject;

import java.util.List;

public class BleSettingsAdto {
  public BlePeripheralRequirements peripheralRequirements;
  public JsonObject pairings;
  public ParSettingsAdto par;
  public ParV2SettingsAdto parv2;
  public BleCompanionAppServiceSettingsAdto companionApp;
  public YardarmHolsterAwareBroadcastSettingsAdto yardarmHolsterAwareBroadcast;
  public List<BeaconAdto> beacons;
}
