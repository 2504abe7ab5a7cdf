/*
 * Lists the operations a crypto request can name, each with the text getNameForPayload returns.
 * Names and labels can differ; for example, ACTIVATE_CREATED_RESOURCE yields "Activate".
 */
package com.albenex.pss.manager.logic.encryption.service.request;

public enum CryptoOperation {
  CREATE_SYMMETRIC_KEY("Create"),
  ENCRYPT("Encrypt"),
  DECRYPT("Decrypt"),
  ACTIVATE_CREATED_RESOURCE("Activate"),
  REVOKE_AND_DESTROY_RESOURCE("Revoke and Destroy"),
  REVOKE_RESOURCE("Revoke"),
  DESTROY_RESOURCE("Destroy");

  private final String nameForPayload;

  CryptoOperation(final String name) {
    this.nameForPayload = name;
  }

  public String getNameForPayload() {
    return nameForPayload;
  }
}
