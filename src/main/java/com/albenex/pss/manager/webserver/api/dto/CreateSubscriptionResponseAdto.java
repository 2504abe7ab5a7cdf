/*
 * Response carrying the new subscription's numeric ID; the protected no-arg constructor lets
 * subclasses or reflection build an empty instance.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class CreateSubscriptionResponseAdto {

  @Schema(description = "Subscription ID.")
  public int subscriptionId;

  protected CreateSubscriptionResponseAdto() {}

  public CreateSubscriptionResponseAdto(int subscriptionId) {
    this.subscriptionId = subscriptionId;
  }
}
