/*
 * Carries a certificate's usage label and its subject name attributes.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

public class Cert {

  public String usage;
  public NameAttributes nameattrs;

}
