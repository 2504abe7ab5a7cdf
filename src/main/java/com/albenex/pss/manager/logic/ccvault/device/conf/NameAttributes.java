/*
 * Holds certificate subject name fields, one string per attribute.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

public class NameAttributes {

  public String o;
  public String st;
  public String country;
  public String l;
  public String ou;

}
