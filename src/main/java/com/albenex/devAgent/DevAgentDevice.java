package com.albenex.devAgent;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A device reported by a device agent: its configuration, location, custom status, upgrade and
 * charge state, and files.
 */
public interface DevAgentDevice {
   void setConfigInfo(String name, String configOpaque, String assignment, String publicKeyOpaque, DevAgentDeviceCustomInfo status,
         JsonObject blePairings);

   void setLocation(boolean docked, int dockingCount, String locationOpaque, Long maxUploadBps);

   void setCustomStatus(Object newCustomStatus);

   void sendTouchAssign(String tagId);

   void setUpgradeStatus(DevAgentUpgradeState state, int percentComplete);

   void setChargeStatus(DevAgentDeviceChargeStatus chargeStatus);

   void setFiles(List<DevAgentFile> files);

   void addFiles(List<DevAgentFile> files);

   void removeFiles(List<DevAgentFile> files);
}
