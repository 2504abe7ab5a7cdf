package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;

/**
 * The Device Profile Configuration we send to unassigned devices also includes patches from the current UI Model, so depending on what Model was active at that time, the resulting hash changes.
 * The content for both the Profile Configuration and the UI FSM depends on PSS UI Capabilities of the device, Device Profile Family and Device UI Layout, so the hash depends on those too
 */
public class UnassignedDeviceProfileHashCache {
  /**
   * The cache key holds every input that changes the generated UI settings, so any two requests
   * that share a key give the same hash.
   */
  record Key(PssUiCapabilities uiCaps, UiModel.DeviceUiSchemaInfo schemaInfo, DeviceProfileFamily deviceProfileFamily, DeviceUiLayout deviceUiLayout) {}
  private static final Log LOG = Log.makeLog();
  private final Cache<Key, UnassignedDeviceProfileHash> unassignedDeviceProfileHashes;

  /**
   * The cache is bounded by entry count, and Guava evicts the least used entries once this size is
   * passed.
   */
  public UnassignedDeviceProfileHashCache(int unassignedProfileCacheMaxSize) {
    unassignedDeviceProfileHashes = CacheBuilder.newBuilder().maximumSize(unassignedProfileCacheMaxSize).build();
  }

  /**
   * This method is synchronized, so only one entry is computed at a time and concurrent callers
   * wait.
   */
  public synchronized UnassignedDeviceProfileHash getUnassignedProfileHash(PssUiCapabilities uiCaps, UiModel.DeviceUiSchemaInfo schemaInfo, DeviceProfileFamily deviceProfileFamily, DeviceUiLayout deviceUiLayout) {
    // When both UI capabilities and schema info are missing there is nothing to hash, and null is
    // returned. If only one of them is null, a key is still built.
    if(uiCaps == null && schemaInfo == null){
      return null;
    }
    try{
      Key key = new Key(uiCaps,schemaInfo,deviceProfileFamily,deviceUiLayout);
      // The loader runs only on a cache miss. Any exception it throws comes back wrapped in
      // ExecutionException.
      return unassignedDeviceProfileHashes.get(key, () -> computeNewEntryFor(key));
    } catch (ExecutionException e) {
      // A failed computation is logged and gives null, and nothing is cached for that key, so a
      // later call tries again.
      LOG.error(e, "An exception occurred trying to compute new cache entry");
      return null;
    }
  }

  private UnassignedDeviceProfileHash computeNewEntryFor(Key key) {
    // The configuration comes only from the family. UI capabilities, schema info and layout affect
    // only the settings written below.
    DeviceProfileConfiguration parsedConfiguration  = DeviceProfileCdto.configForUnassign(key.deviceProfileFamily);
    //the below mimics what Platform does, minus playlist and media items (which is something Unassigned profiles never have anyway)
    DeviceUiSettingsAdto uiSettings =  PssxSettingsWriter.getPssxUiSettings("unassigned", key.uiCaps, parsedConfiguration.getPssxConfiguration(),
      parsedConfiguration.getGestures(), key.schemaInfo, key.deviceUiLayout, null, false, null, false, false, false);
    // Only the UI FSM from the generated settings is kept in the hash entry.
    return new UnassignedDeviceProfileHash(key.schemaInfo, key.uiCaps, key.deviceProfileFamily, key.deviceUiLayout, uiSettings.fsm);
  }
  final long getCacheSize(){
    return unassignedDeviceProfileHashes.size();
  }
}
