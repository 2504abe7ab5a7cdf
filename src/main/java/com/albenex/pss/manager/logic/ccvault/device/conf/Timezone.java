/*
 * Holds a timezone string read from device configuration.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

public class Timezone implements Param {
  public String timezone;
}
