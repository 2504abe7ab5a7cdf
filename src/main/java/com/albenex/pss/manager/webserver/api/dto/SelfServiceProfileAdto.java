package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;

/**
 * Web API JSON for one self-service profile: the email address pattern it matches, the group a
 * matching user joins (by id and name), whether self-service is on for it and its place in the
 * matching order.
 */
public class SelfServiceProfileAdto {

   public Long id;
   public String addressPattern;
   public Long groupId;
   public String groupName;
   public boolean enabledForSelfService;
   public int orderIndex;

   public SelfServiceProfileAdto() {}

   public static SelfServiceProfileAdto from(SelfServiceProfile profile) {
      SelfServiceProfileAdto adto = new SelfServiceProfileAdto();
      adto.id = profile.getId();
      adto.addressPattern = profile.getAddressPattern();
      if (profile.getGroup() != null) {
         adto.groupId = profile.getGroup().getId();
         adto.groupName = profile.getGroup().getUsername();
      }
      adto.enabledForSelfService = profile.isEnabledForSelfService();
      adto.orderIndex = profile.getOrderIndex();
      return adto;
   }
}
