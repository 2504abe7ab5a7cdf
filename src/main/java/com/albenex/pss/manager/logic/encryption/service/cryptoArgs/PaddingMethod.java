/*
 * Names padding schemes, each with the text getNameForPayload returns for it.
 */
package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

public enum PaddingMethod {
  PKCS5("PKCS5");

  private final String nameForPayload;

  PaddingMethod(final String name) {
    this.nameForPayload = name;
  }

  public String getNameForPayload() {
    return nameForPayload;
  }
}
