/*
 * Names block cipher modes, each with the text getNameForPayload returns for it.
 */
package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

public enum BlockCipher {
  ECB("ECB");

  private final String nameForPayload;

  BlockCipher(final String name) {
    this.nameForPayload = name;
  }

  public String getNameForPayload() {
    return nameForPayload;
  }
}
