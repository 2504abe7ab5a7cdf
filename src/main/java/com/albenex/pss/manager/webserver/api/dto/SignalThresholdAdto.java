/*
 * Copies a SignalThreshold's enabled flag, signal percentage and switch delay in seconds into
 * camel-case public fields for the API; the no-argument constructor leaves them false and zero.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SignalThreshold;

import io.swagger.v3.oas.annotations.media.Schema;

public class SignalThresholdAdto {

   @Schema(description = "Whether signal threshold is enabled.")
   public boolean enabled;

   @Schema(description = "Signal strength percentage threshold.")
   public int signalPercent;

   @Schema(description = "Time in seconds before switching networks.")
   public int timeS;

   public SignalThresholdAdto() {}

   public SignalThresholdAdto(final SignalThreshold signalThreshold) {
      this.enabled = signalThreshold.isEnabled();
      this.signalPercent = signalThreshold.getSignal_percent();
      this.timeS = signalThreshold.getTime_s();
   }
}
