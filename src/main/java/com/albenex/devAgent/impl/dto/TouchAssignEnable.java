package com.albenex.devAgent.impl.dto;


/**
 * Whether a device signals touch assign audibly or with its LEDs.
 */
public class TouchAssignEnable {
   private boolean enableAudible;
   private boolean enableLED;

   public boolean isEnableAudible() {
      return enableAudible;
   }

   public boolean isEnableLED() {
      return enableLED;
   }
}
