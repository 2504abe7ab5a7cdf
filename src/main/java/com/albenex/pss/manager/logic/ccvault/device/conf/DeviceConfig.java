/*
 * Holds device configuration parameters as a list of mixed Param types and finds each kind by
 * scanning that list in order. Every getter returns null when the list is null or has no matching
 * entry.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

import com.albenex.pss.util.StringUtil;

import java.util.List;

public class DeviceConfig {

  public List<Param> configparams;

  /**
   * Searches the certs of every CsrParams entry in list order; with [IdmUrl, CsrParams{tls,
   * signing}], getCert("signing") returns the second cert.
   */
  public Cert getCert(String usage) {
    if (configparams != null) {
      for (Param param: configparams) {
        if (param instanceof CsrParams) {
          for (Cert cert: ((CsrParams) param).certs) {
            if (StringUtil.areEqual(usage, cert.usage)) {
              return cert;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Only the first CsrParams entry counts here; later ones are never read.
   */
  public String getCsrUrl() {
    if (configparams != null) {
      for (Param param: configparams) {
        if (param instanceof CsrParams) {
          return ((CsrParams) param).csrrequrl;
        }
      }
    }

    return null;
  }

  public String getIdmUrl() {
    if (configparams != null) {
      for (Param param: configparams) {
        if (param instanceof IdmUrl) {
          return ((IdmUrl) param).baseurl;
        }
      }
    }

    return null;
  }

  public String getVaultUrl() {
    if (configparams != null) {
      for (Param param: configparams) {
        if (param instanceof VaultUrl) {
          return ((VaultUrl) param).baseurl;
        }
      }
    }

    return null;
  }

  public String getTimezone() {
    if (configparams != null) {
      for (Param param : configparams) {
        if (param instanceof Timezone) {
          return ((Timezone) param).timezone;
        }
      }
    }

    return null;
  }

}
