/*
 * Holds the database, URI, auth and notification settings handed to a worker. clone copies each
 * field in turn, so reassigning a field on one copy does not affect the other. toString is meant
 * for logs: it reduces the connection strings and auth header to present or none, and it leaves
 * out dbPassword and codecOverrides entirely.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.database.hibernate.DatabaseType;

/** An object that contains the relevant parts of a coreGrid's configuration relating to that device.
 */
public class WorkerConfig {
  public boolean licensed;
  public DatabaseType dbType;
  public String dbHost;
  public String dbPort;
  public String dbPassword;
  public String codecOverrides;

  public String coreGridWebUri;
  public String loopbackGridWebUri;
  public String jdbcConnectionString;
  public String adoConnectionString;
  public String authHeader;

  public boolean fileStorageUsesEncryptedKeys;
  public boolean smsNotificationsEnabled;
  public boolean emailNotificationsEnabled;
  public boolean httpNotificationsEnabled;

  /**
   * Builds the copy with new and plain assignments rather than super.clone(), so the class does
   * not need to implement Cloneable. A field added to the class must also be copied here, or the
   * clone will keep that field's default value.
   */
  @Override
  public WorkerConfig clone() {
    var clone = new WorkerConfig();
    clone.licensed = licensed;
    clone.dbType = dbType;
    clone.dbHost = dbHost;
    clone.dbPort = dbPort;
    clone.dbPassword = dbPassword;
    clone.codecOverrides = codecOverrides;
    clone.coreGridWebUri = coreGridWebUri;
    clone.loopbackGridWebUri = loopbackGridWebUri;
    clone.jdbcConnectionString = jdbcConnectionString;
    clone.authHeader = authHeader;
    clone.adoConnectionString = adoConnectionString;
    clone.fileStorageUsesEncryptedKeys = fileStorageUsesEncryptedKeys;
    clone.smsNotificationsEnabled = smsNotificationsEnabled;
    clone.emailNotificationsEnabled = emailNotificationsEnabled;
    clone.httpNotificationsEnabled = httpNotificationsEnabled;
    return clone;
  }

  @Override
  public String toString() {
    return "WorkerConfig [licensed=" + licensed
        + ",dbType=" + dbType
        + ", dbHost=" + dbHost
        + ", dbPort=" + dbPort
        + ", coreGridWebUri=" + coreGridWebUri
        + ", loopbackGridWebUri=" + loopbackGridWebUri
        + ", jdbcConnectionString=" + (jdbcConnectionString != null ? "present" : "none")
        + ", adoConnectionString=" + (adoConnectionString != null ? "present" : "none")
        + ", authHeader=" + (authHeader != null ? "present" : "none")
        + ", fileStorageUsesEncryptedKeys=" + fileStorageUsesEncryptedKeys
        + ", smsNotificationsEnabled=" + smsNotificationsEnabled
        + ", emailNotificationsEnabled=" + emailNotificationsEnabled
        + ", httpNotificationsEnabled=" + httpNotificationsEnabled
        + "]";
  }
}
