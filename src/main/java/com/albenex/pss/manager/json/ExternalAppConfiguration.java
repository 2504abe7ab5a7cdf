/*
 * Serializable holder for an external application's name, login username, password and server,
 * where the password field carries @JsonRedact and a protected no-argument constructor sits beside
 * the full one.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.io.Serializable;

public class ExternalAppConfiguration implements Serializable {
   private static final long serialVersionUID = 2295722779017749996L;

   
   public String appName;
   public String username;
   @JsonRedact
   public String password;
   public String server;
   
   @SuppressWarnings("unused")
   protected ExternalAppConfiguration() {
   }
   
   public ExternalAppConfiguration(String appName, String username, String password, String server) {
      this.appName = appName;
      this.username = username;
      this.password = password;
      this.server = server;
   }
}
