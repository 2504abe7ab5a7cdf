/*
 * Flattens self-service settings for the API. The constructor copies registration and
 * password-reset flags and labels from SelfServiceSettings, wraps the three stored email configs
 * into per-type template DTOs, and converts each profile. It takes the email-notification switch
 * from the general Settings passed to the base class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;

import java.util.ArrayList;
import java.util.List;

public class SelfServiceSettingsAdto extends BaseSettingsAdto {

   public long verificationExpiryTimeMinutes;
   public List<SelfServiceEmailConfigAdto> templates;
   public List<SelfServiceProfileAdto> profiles;

   public boolean passwordResetEnabled;
   public boolean registrationEnabled;

   public String registrationTerms;

   public String passwordResetLabel;
   public String passwordResetLinkText;
   public String registerLabel;
   public String registerLinkText;

   public boolean emailNotificationEnabled;

   public SelfServiceSettingsAdto() {}

   public SelfServiceSettingsAdto(Settings settings, boolean readOnly,
         SelfServiceSettings selfServiceSettings, List<SelfServiceProfile> profiles) {
      super(settings, readOnly);
      this.profiles = new ArrayList<>();
      templates = new ArrayList<>();
      // The expiry is exposed under a shorter name than the stored field, and its unit stays
      // minutes.
      verificationExpiryTimeMinutes = selfServiceSettings.registrationVerificationExpiryTimeMinutes;
      // Templates are added in a fixed order, WELCOME, ALREADY_REGISTERED, PASSWORD_RESET, so
      // clients see the same list positions each time.
      templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.WELCOME,
            selfServiceSettings.welcomeEmail));
      templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.ALREADY_REGISTERED,
            selfServiceSettings.alreadyRegisteredEmail));
      templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.PASSWORD_RESET,
            selfServiceSettings.passwordResetEmail));
      passwordResetEnabled = selfServiceSettings.passwordResetEnabled;
      passwordResetLabel = selfServiceSettings.passwordResetLabel;
      passwordResetLinkText = selfServiceSettings.passwordResetLinkText;
      registrationEnabled = selfServiceSettings.registrationEnabled;
      registrationTerms = selfServiceSettings.registrationTerms;
      registerLabel = selfServiceSettings.registerLabel;
      registerLinkText = selfServiceSettings.registerLinkText;
      // Email enablement comes from the general settings' email properties, not from the
      // self-service settings.
      emailNotificationEnabled = settings.getEmailProperties().enable;

      // A null profile list leaves profiles empty rather than null.
      if (profiles != null) {
         profiles.forEach(p -> this.profiles.add(SelfServiceProfileAdto.from(p)));
      }
   }
}
