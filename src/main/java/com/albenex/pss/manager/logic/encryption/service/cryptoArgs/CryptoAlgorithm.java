/*
 * Names the encryption algorithms a config can choose, each with the text getNameForPayload
 * returns, here equal to its constant name.
 */
package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

public enum CryptoAlgorithm {
  AES("AES"),
  RSA("RSA"),
  DES3("DES3");

  private final String nameForPayload;

  CryptoAlgorithm(final String name) {
    this.nameForPayload = name;
  }

  public String getNameForPayload() {
    return nameForPayload;
  }
}
