/*
 * Names hashing algorithms, each with the text getNameForPayload returns for it.
 */
package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

public enum HashingAlgorithm {
  SHA_256("SHA_256");

  private final String nameForPayload;

  HashingAlgorithm(final String name) {
    this.nameForPayload = name;
  }

  public String getNameForPayload() {
    return nameForPayload;
  }
}
