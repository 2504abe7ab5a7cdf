/*
 * Holds the vault base URL returned by DeviceConfig.getVaultUrl.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

public class VaultUrl implements Param {

  public String baseurl;

}
