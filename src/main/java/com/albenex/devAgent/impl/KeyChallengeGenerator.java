package com.albenex.devAgent.impl;

import com.albenex.devAgent.impl.dto.KeyDto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Makes challenges that only the holder of the private half of a shared key can answer: a random
 * secret encrypted with the key's public half. The server decrypts it with the private key and
 * sends the secret back, so the expected response is the secret itself (Base64).
 */
class KeyChallengeGenerator {

   static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
   private static final int SECRET_BYTES = 32;

   /** A challenge to send and the response that proves the server holds the key. */
   static class Challenge {
      final String challenge;
      final String expectedResponse;

      Challenge(String challenge, String expectedResponse) {
         this.challenge = challenge;
         this.expectedResponse = expectedResponse;
      }
   }

   private final PublicKey publicKey;
   private final SecureRandom random = new SecureRandom();

   /**
    * @throws GeneralSecurityException if the key has no readable RSA public key, or its fingerprint
    *            (MD5 of the key blob as colon-separated hex) does not match the one given
    */
   KeyChallengeGenerator(KeyDto key) throws GeneralSecurityException {
      if (key == null || Util.isEmpty(key.publicKey)) {
         throw new GeneralSecurityException("No public key");
      }
      String[] parts = key.publicKey.trim().split("\\s+");
      if (parts.length < 2 || !"ssh-rsa".equals(parts[0])) {
         throw new GeneralSecurityException("Not an ssh-rsa public key");
      }
      byte[] blob;
      try {
         blob = Base64.getDecoder().decode(parts[1]);
      } catch (IllegalArgumentException e) {
         throw new GeneralSecurityException("Public key is not Base64", e);
      }
      if (key.fingerprint != null && !key.fingerprint.equalsIgnoreCase(fingerprint(blob))) {
         throw new GeneralSecurityException("Public key does not match fingerprint " + key.fingerprint);
      }
      try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob))) {
         String type = new String(readString(in), StandardCharsets.US_ASCII);
         if (!"ssh-rsa".equals(type)) {
            throw new GeneralSecurityException("Key blob is " + type + ", not ssh-rsa");
         }
         BigInteger exponent = new BigInteger(readString(in));
         BigInteger modulus = new BigInteger(readString(in));
         publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
      } catch (IOException e) {
         throw new GeneralSecurityException("Truncated key blob", e);
      }
   }

   Challenge createChallenge() throws GeneralSecurityException {
      byte[] secret = new byte[SECRET_BYTES];
      random.nextBytes(secret);
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, publicKey, random);
      Base64.Encoder b64 = Base64.getEncoder();
      return new Challenge(b64.encodeToString(cipher.doFinal(secret)), b64.encodeToString(secret));
   }

   private static byte[] readString(DataInputStream in) throws IOException {
      int length = in.readInt();
      if (length < 0 || length > in.available()) {
         throw new IOException("Bad length " + length);
      }
      byte[] data = new byte[length];
      in.readFully(data);
      return data;
   }

   private static String fingerprint(byte[] blob) throws GeneralSecurityException {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(blob)) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
   }
}
