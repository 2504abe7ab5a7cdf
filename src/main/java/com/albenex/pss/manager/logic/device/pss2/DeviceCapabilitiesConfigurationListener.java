package com.albenex.pss.manager.logic.device.pss2;

import java.util.EventListener;

/**
 * Listener for device capabilities configuration events.
 */
public interface DeviceCapabilitiesConfigurationListener extends EventListener {

   /**
    * Fired when the device capabilities configuration changes; carries no data.
    */
   void deviceCapabilitiesConfigurationEvent();

}
