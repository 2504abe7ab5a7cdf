/*
 * Bundles what a companion app receives when it is provisioned: user identity, client certificate,
 * BLE key, trust anchors, two update locations with digest credentials, config update and expiry
 * times, and a bdAddr string. Fields are public and set by direct assignment, and toString joins
 * the nested objects' own toString output.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;
import java.util.List;

public class CompanionAppProvisionResultAdto {

  public CompanionAppUserNameAdto user;

  public X509CertificateAdto estateAuthClientCertificate;

  public EstateBleKeyAdto estateBleKey;

  public List<X509TrustAnchorAdto> estateTrustAnchors;

  public CompanionAppUpdateUrlAdto updateUrl;

  public CompanionAppUpdateUrlAdto autoUpdateUrl;

  public Instant configUpdateTime;

  public Instant configExpiryTime;

  public String bdAddr;

  public static class CompanionAppUpdateUrlAdto {
    public String url;
    public String digestUser;
    public String digestPassword;

    @Override
    public String toString() {
      // Masks the password: a set value prints as ****, while a null one prints as null because
      // string concatenation renders null that way, so output shows only whether a password
      // exists.
      return "CompanionAppUpdateUrlAdto{"
          + "url='"
          + url
          + '\''
          + ", digestUser='"
          + digestUser
          + '\''
          + ", digestPassword='"
          + (digestPassword == null ? null : "****")
          + '\''
          + '}';
    }
  }

  @Override
  public String toString() {
    // Both update URLs go through the masking override above, so their passwords never appear in
    // this string.
    return "CompanionAppProvisionResultAdto{"
        + "user="
        + user
        + ", estateAuthClientCertificate="
        + estateAuthClientCertificate
        + ", estateBleKey="
        + estateBleKey
        + ", estateTrustAnchors="
        + estateTrustAnchors
        + ", updateUrl="
        + updateUrl
        + ", autoUpdateUrl="
        + autoUpdateUrl
        + ", configUpdateTime="
        + configUpdateTime
        + ", configExpiryTime="
        + configExpiryTime
        + ", bdAddr='"
        + bdAddr
        + '\''
        + '}';
  }
}
