/*
 * Holds a single trust-anchor certificate string, which toString prints in full.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class X509TrustAnchorAdto {
  public String certificate;

  @Override
  public String toString() {
    return "X509TrustAnchorAdto{" +
        "certificate='" + certificate + '\'' +
        '}';
  }
}
