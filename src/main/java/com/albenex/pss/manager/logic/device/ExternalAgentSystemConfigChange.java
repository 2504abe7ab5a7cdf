/*
 * Collects flags that record which parts of the system configuration changed, so the agent-side
 * state machines can react to them. Most entries are booleans or UUID sets, but users,
 * roleOrWifiChangedUsers and dockControllerTimeZoneChanged signal a change by being non-null.
 * hasChanges merges all of them into one answer.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ExternalAgentSystemConfigChange {

  final Set<UUID> deviceProfileChangedUuids = new HashSet<>();
  boolean deviceProfileDefaultMayHaveChanged; // changed, or may have changed
  final Set<UUID> wifiProfileChangedUuids = new HashSet<>();
  boolean defaultWifiProfileChanged;
  /**
   * Counts as a change whenever non-null, even if the map is empty; null means unchanged.
   */
  Map<Long, PssUserOrGroup> users;
  Set<Long> roleOrWifiChangedUsers;
  boolean roleOrWifiChangedGroups;
  boolean serverSettingsChanged;
  boolean streamingServerChanged;
  boolean videoMetadataOverlayChanged;
  boolean companionAppConfigChanged;
  boolean estateAuthKeysUpdated;
  boolean globalDeviceProfileSettingsChanged;
  boolean vmCaChanged;
  boolean fipsStatusChanged;
  /**
   * A non-null controller is itself the change marker in hasChanges.
   */
  DockControllerController dockControllerTimeZoneChanged;
  boolean apnsChanged;
  public boolean vmaConfigChanged;
  boolean vmaCaChanged;

  /**
   * False only for an instance with both sets empty, every boolean false and all three references
   * null, which is the state of a newly built instance.
   */
  public boolean hasChanges() {
    return !this.deviceProfileChangedUuids.isEmpty()
        || this.deviceProfileDefaultMayHaveChanged
        || !this.wifiProfileChangedUuids.isEmpty()
        || this.defaultWifiProfileChanged
        || this.users != null
        || this.roleOrWifiChangedUsers != null
        || this.roleOrWifiChangedGroups
        || this.serverSettingsChanged
        || this.streamingServerChanged
        || this.videoMetadataOverlayChanged
        || this.companionAppConfigChanged
        || this.estateAuthKeysUpdated
        || this.globalDeviceProfileSettingsChanged
        || this.vmCaChanged
        || this.fipsStatusChanged
        || this.dockControllerTimeZoneChanged != null
        || this.apnsChanged
        || this.vmaConfigChanged
        || this.vmaCaChanged;
  }
}
