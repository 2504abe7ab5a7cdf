/*
 * Carries one self-service email template to the API: the subject, body and HTML flag come from a
 * stored SelfServiceEmailConfig, while the required fields come from the template type itself.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;

import io.swagger.v3.oas.annotations.media.Schema;

public class SelfServiceEmailConfigAdto {

   @Schema(description = "The notification type this email template is for.")
   public SelfServiceLogic.TemplateType templateType;

   @Schema(description = "The subject for the email notification sent.")
   public String subjectTemplate;

   @Schema(description = "The content for the email notification sent.")
   public String contentTemplate;

   @Schema(description = "Whether to send email as html.")
   public boolean sendAsHtml;

   @Schema(description = "Fields that are required to be a part of the email notification content.")
   public String[] requiredFields;

   protected SelfServiceEmailConfigAdto() {}

   public SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType templateType, SelfServiceEmailConfig config) {
      this.templateType = templateType;
      // Required fields are read from the enum constant, not the stored config, so every config of
      // one type reports the same list.
      requiredFields = templateType.requiredFields;
      subjectTemplate = config.subjectTemplate;
      contentTemplate = config.contentTemplate;
      sendAsHtml = config.sendAsHtml;
   }

}
