/*
 * Describes the device in a signing request; the fields use JSON key spelling.
 */
package com.albenex.pss.manager.logic.ccvault.device.csr;

public class DeviceInfo {

  public String hw_id;
  public String manuf_id;
  public String model_num;
  public String curr_firmware;

  protected DeviceInfo() {
    // For GSON.
  }

  /**
   * curr_firmware is not set here and stays null.
   */
  public DeviceInfo(String hw_id, String manuf_id, String model_num) {
    this.manuf_id = manuf_id;
    this.hw_id = hw_id;
    this.model_num = model_num;
  }

}
