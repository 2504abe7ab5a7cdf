package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.event.SystemEvent;
import com.albenex.pss.manager.model.event.SystemEventName;

/**
 * API view of a system event.
 */
public class SystemEventAdto {
   public long id;

   public SystemEventName name;

   public String payload;

   /**
    * Kept as the text of the creation time rather than a date type, so clients parse it
    * themselves.
    */
   public String created;

   /**
    * Creates a DTO instance for the specified system event
    *
    * @param event system event
    * @return system event DTO instance
    */
   public static SystemEventAdto from(SystemEvent event) {
      var adto = new SystemEventAdto();
      adto.id = event.getId();
      adto.name = event.getName();
      adto.payload = event.getPayload();
      // Throws if the event has no creation time.
      adto.created = event.getCreated().toString();
      return adto;
   }
}
