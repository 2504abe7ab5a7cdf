package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The status of one device in a device agent's status report. Null fields are not reported, so a
 * report carries only what changed.
 */
public class ExternalAgentDeviceDto {
   public String did;
   public String type;
   public String shortId;
   public ExternalAgentDeviceStatus status;
   public ErrorDto error;
   public JsonElement location;
   public JsonElement configuration;
   public JsonElement hardware;
   public JsonElement firmware;
   public BatteryStatus batteryStatus;
   public ExternalAgentUpgradeStatusDto upgradeStatus;
   public JsonObject blePairings;
   public List<ExternalAgentFileDto> discoveredFiles;
   public List<String> deletedFiles;
}
