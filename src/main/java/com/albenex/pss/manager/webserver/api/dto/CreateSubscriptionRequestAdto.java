/*
 * Request body naming the feed that a new subscription attaches to, using the ID returned when the
 * feed was created; feedId is marked required.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Base request body for creating a feed subscription.")
public class CreateSubscriptionRequestAdto {

  @Schema(
      description = "Feed ID for the feed the subscription is to be created against. Returned by "
          + "create feed endpoint.",
      requiredMode = Schema.RequiredMode.REQUIRED
  )
  public String feedId;

}
