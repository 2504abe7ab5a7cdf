/*
 * Holds the grid settings as a serializable value object with public fields. It supplies defaults
 * for new and upgraded installations and compares instances field by field. The nested user type
 * binds the class to JsonUserType.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class GridCoreSettings implements Serializable {  
  /**
   * Becomes the csp default only for upgrades; a fresh setup starts with an empty string.
   */
  public static final String DEFAULT_GRID_CSP = "*";
  public static final String DEFAULT_ADDITIONAL_ACCEPT_ADDRESSES = "0.0.0.0/0";

  private static final long serialVersionUID = 7161252086911492179L;

  public boolean enabled;
  public String gridUrl;
  @JsonRedact
  public String password;
  public boolean enableLegacyWorkers;
  public String csp;
  public String workerDatabaseHost;
  public String databaseAcceptAddresses;
  /**
   * Is true for instances built by the no-arg constructor as well as by getDefault.
   */
  public boolean awaitActiveRestart = true;
  public boolean newSettings;

  public static class GridCoreSettingsUserType extends JsonUserType<GridCoreSettings> {
    public GridCoreSettingsUserType() {
      super(GridCoreSettings.class);
    }
  }
  
  /**
   * forUpgrade true gives enableLegacyWorkers true and csp "*"; false gives false and "". gridUrl,
   * workerDatabaseHost and databaseAcceptAddresses stay null in both cases.
   */
  public static GridCoreSettings getDefault(boolean forUpgrade) {
    var settings = new GridCoreSettings();
    settings.enabled = false;
    settings.password = null;
    settings.enableLegacyWorkers = forUpgrade;
    settings.newSettings = true;
    settings.csp = forUpgrade ? DEFAULT_GRID_CSP : "";
    settings.awaitActiveRestart = true;
    return settings;
  }

  /**
   * Accepts subclasses through instanceof and compares the same nine fields that hashCode uses,
   * which keeps the two consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if(obj == null)
      return false;
    if(!(obj instanceof GridCoreSettings))
      return false;
    var settingsObj = (GridCoreSettings)obj;
    return settingsObj.enabled == this.enabled &&
      StringUtil.areEqual(settingsObj.gridUrl, this.gridUrl) && 
      StringUtil.areEqual(settingsObj.password, this.password) &&
      settingsObj.enableLegacyWorkers == this.enableLegacyWorkers &&
      settingsObj.newSettings == this.newSettings && 
      StringUtil.areEqual(settingsObj.csp, this.csp) &&
      StringUtil.areEqual(settingsObj.workerDatabaseHost, this.workerDatabaseHost) &&
      StringUtil.areEqual(settingsObj.databaseAcceptAddresses, this.databaseAcceptAddresses) && 
      settingsObj.awaitActiveRestart == this.awaitActiveRestart; 
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, gridUrl, password, enableLegacyWorkers, csp, 
      workerDatabaseHost, databaseAcceptAddresses, awaitActiveRestart, newSettings);
  }
  
  /**
   * Disabled settings yield null whatever csp holds.
   */
  public String calculateCsp() {
    return enabled ? csp : null;
  }

  /**
   * Returns a fixed default string in place of an empty stored password, as decided by
   * StringUtil.defaultIfEmpty.
   */
  public String getPassword() {
    return StringUtil.defaultIfEmpty(password, "DEFAULT_GRID_PASSWORD_PLACEHOLDER");
  }
}
