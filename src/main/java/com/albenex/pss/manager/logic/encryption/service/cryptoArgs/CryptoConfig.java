/*
 * Bundles the algorithm, key length in bits, padding, block mode and optional hashing that
 * describe one encryption setup. getDefault returns the only constant: AES with 256-bit keys, ECB
 * mode, PKCS5 padding and no hashing.
 */
package com.albenex.pss.manager.logic.encryption.service.cryptoArgs;

import java.util.Optional;

public enum CryptoConfig {
  AES_WITH_ECB_PCKS5(CryptoAlgorithm.AES, 256, PaddingMethod.PKCS5, BlockCipher.ECB, null);

  final CryptoAlgorithm algorithm;
  final Optional<HashingAlgorithm> hashing;
  final Optional<BlockCipher> cipher;
  final Optional<PaddingMethod> padding;
  final int keyLength;
  final String keyMask;

  public static CryptoConfig getDefault() {
    return AES_WITH_ECB_PCKS5;
  }

  /**
   * Null arguments become empty Optionals, so callers test presence instead of null; keyMask is
   * the same fixed string for every constant.
   */
  CryptoConfig(
      final CryptoAlgorithm algorithm,
      final int keyLength,
      final PaddingMethod padding,
      final BlockCipher cipher,
      final HashingAlgorithm hashing) {
    this.algorithm = algorithm;
    this.hashing = Optional.ofNullable(hashing);
    this.cipher = Optional.ofNullable(cipher);
    this.padding = Optional.ofNullable(padding);
    this.keyLength = keyLength;
    this.keyMask = "Encrypt|Decrypt";
  }

  public CryptoAlgorithm getAlgorithm() {
    return algorithm;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public String getKeyMask() {
    return keyMask;
  }

  public Optional<HashingAlgorithm> getHashing() {
    return hashing;
  }

  public Optional<BlockCipher> getCipher() {
    return cipher;
  }

  public Optional<PaddingMethod> getPadding() {
    return padding;
  }
}
