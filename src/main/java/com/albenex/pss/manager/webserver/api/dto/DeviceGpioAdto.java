/*
 * Carries a GPIO entry's description, state and severity, built empty or from all three values;
 * equality, hashing and the bracketed text form all use those same three fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.tvm.TvmEventSeverity;
import com.albenex.pss.util.ObjectUtil;

import java.util.Objects;

public class DeviceGpioAdto {
  public String description;
  public String state;
  public TvmEventSeverity severity;
  public DeviceGpioAdto() {

  }
  public DeviceGpioAdto(String description, String state, TvmEventSeverity severity) {
    this.description = description;
    this.state = state;
    this.severity = severity;
  }
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DeviceGpioAdto o)) {
      return false;
    }

    // Severity is compared by reference with ==, so two severities count as equal only when they
    // are the same object.
    return ObjectUtil.areEqual(o.description, description) && ObjectUtil.areEqual(o.state, state) && (o.severity == severity);
  }
  @Override
  public int hashCode() {
    return Objects.hash(description, state, severity);
  }
  @Override
  public String toString() {
    return "gpio [" + description + ", " + state + ", " + severity + "]";
  }

}
