package com.albenex.devAgent.impl.dto;

import java.util.Objects;

/**
 * The battery state of a device, as an agent reports it.
 */
public class BatteryStatus {
   public ChargerStatus charger;

   public BatteryStatus() {
   }

   public BatteryStatus(ChargerStatus charger) {
      this.charger = charger;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof BatteryStatus && ((BatteryStatus) o).charger == charger;
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(charger);
   }
}
