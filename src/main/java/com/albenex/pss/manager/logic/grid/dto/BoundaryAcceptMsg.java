/*
 * Extends WorkerAcceptMsg with the settings a boundary worker needs: enabled device operations,
 * VDS status, isolation, RFID reader config, a password hash and a group key. toString reports the
 * password hash, the group key and the inherited config only as present or none, so its output
 * never contains their values.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;

public class BoundaryAcceptMsg extends WorkerAcceptMsg {
  /**
   * Initialised when the message is created, so this field is never null unless a caller assigns
   * null to it.
   */
  public BoundaryEnabledDeviceOperations enabledDeviceOperations = new BoundaryEnabledDeviceOperations();
  public VdsStatus vdsStatus;
  public Boolean isIsolated;

  public RfidReaderConfigAdto rfidConfig;
  public String vehicleAdminPasswordMD5Hash;
  public String parGroupKey;

  @Override
  public String toString() {
    return "BoundaryAcceptMsg [config=" + (config != null ? "present" : "none") +
        ", behaviour=" + behaviour +
        ", success=" + success +
        ", activeWsAddress=" + activeWsAddress +
        ", vehicleAdminPasswordMD5Hash=" + (vehicleAdminPasswordMD5Hash != null ? "present" : "none") +
        ", enabledDeviceOperations=" + enabledDeviceOperations +
        ", vdsStatus=" + vdsStatus +
        ", isIsolated=" + isIsolated +
        ", rfidConfig=" + rfidConfig +
        ", parGroupKey=" + (parGroupKey != null ? "present" : "none") +
        "]";
  }
}
