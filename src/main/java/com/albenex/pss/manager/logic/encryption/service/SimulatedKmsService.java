/*
 * Simulates a key management service in process. AES-256 keys are generated locally and held in a
 * map keyed by random UUID. After every change, the whole map is rewritten as a JSON list to
 * dataPath. A key starts inactive and must be activated before encrypt or decrypt accept it;
 * revocation and destruction are one-way, since activateKey rejects both. Each public operation
 * first sleeps for the configured latency, then does its map lookup, or its mutation and file
 * save, under keyLock, and the constructor reloads any existing file so keys and their states
 * survive restarts.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Local stand-in for a KMS: keys are kept in memory and persisted as JSON at dataPath.
public class SimulatedKmsService implements KmsService {
  private static final Log LOG = Log.makeLog();
  private final String dataPath;
  private final int latency;
  /**
   * Holds every known key by its id; access goes through keyLock, and the full contents are
   * written back to dataPath after each change.
   */
  private final Map<String, Key> keys = new HashMap<>();
  private final Gson gson;
  private boolean loggingEnabled = false;
  /**
   * Guards the map and the file save together, so a mutation and its persisted copy happen as one
   * step; cipher work runs after the lock is released.
   */
  private final Object keyLock = new Object();

  public SimulatedKmsService(final String dataPath, final int latency) {
    this.dataPath = dataPath;
    this.latency = latency;
    this.gson = MetadataGsonBuilder.createSimpleGson();
    // Runs before any caller can enable debug logging, so only the missing-file message can be
    // logged during construction.
    loadKeysFromFile();
  }

  /**
   * Only drives setState; the key file stores the three booleans, not this enum.
   */
  private enum KeyState {
    ACTIVE,
    REVOKED,
    DESTROYED
  }

  /**
   * Instances are written to and read back from the key file by Gson, so these fields make up the
   * stored format.
   */
  private static class Key {
    String id;
    String type;
    byte[] keyMaterial;
    boolean active;
    boolean revoked;
    boolean destroyed;

    public Key(final String id, final String type, final byte[] keyMaterial, final boolean active) {
      this.id = id;
      this.type = type;
      this.keyMaterial = keyMaterial;
      this.active = active;
      this.revoked = false;
      this.destroyed = false;
    }

    /**
     * ACTIVE sets only active, REVOKED sets only revoked, and DESTROYED sets both revoked and
     * destroyed, so every revoked check also catches a destroyed key.
     */
    public void setState(final KeyState state) {
      active = state == KeyState.ACTIVE;
      revoked = state == KeyState.REVOKED || state == KeyState.DESTROYED;
      destroyed = state == KeyState.DESTROYED;
    }
  }

  @Override
  public KmsService setDebugLogging(final boolean debugLogging) {
    this.loggingEnabled = debugLogging;
    LOG.info("[KMS] logging is %s", debugLogging ? "enabled" : "disabled");
    // Returns this so the call can be chained right after construction.
    return this;
  }

  @Override
  public KeyOperationResult createNewKey() {
    simulateLatency();
    try {
      KeyGenerator keyGen = KeyGenerator.getInstance("AES");
      keyGen.init(256);
      SecretKey secretKey = keyGen.generateKey();
      byte[] keyBytes = secretKey.getEncoded();
      String keyId = UUID.randomUUID().toString();
      // New keys start inactive; encrypt and decrypt reject them until activateKey succeeds.
      Key key = new Key(keyId, "AES", keyBytes, false);

      synchronized (keyLock) {
        if (loggingEnabled) LOG.info("[KMS] Created new key with ID %s", keyId);
        keys.put(keyId, key);
        // Saved inside the lock so the file always includes a key that is already in the map; a
        // save failure is only logged, and the call still reports success.
        saveKeysToFile();
      }
      return KeyOperationResult.succeeded(keyId);
    } catch (NoSuchAlgorithmException e) {
      return KeyOperationResult.failed(e.getMessage());
    }
  }

  @Override
  public KeyOperationResult activateKey(final String keyId) {
    simulateLatency();
    Key key;
    synchronized (keyLock) {
      key = keys.get(keyId);
      if (key == null) {
        return KeyOperationResult.failed("Key not found");
      }
      if (key.active) {
        return KeyOperationResult.failed("Key already active");
      }
      // Revoked and destroyed keys can never become active again, since no method clears those
      // flags.
      if (key.revoked || key.destroyed) {
        return KeyOperationResult.failed("Key revoked or destroyed");
      }
      if (loggingEnabled) LOG.info("[KMS] Activating key with ID %s", keyId);
      key.setState(KeyState.ACTIVE);
      saveKeysToFile();
    }
    return KeyOperationResult.succeeded(keyId);
  }

  @Override
  public CryptoResult encrypt(final String keyId, final byte[] data) {
    simulateLatency();
    Key key;
    synchronized (keyLock) {
      // Only the lookup is locked; the state checks below read the flags after the lock is
      // released.
      key = keys.get(keyId);
    }
    if (key == null) {
      return CryptoResult.failed("Key not found");
    }
    if (!key.active) {
      return CryptoResult.failed("Key not active");
    }
    if (!"AES".equals(key.type)) {
      return CryptoResult.failed("Unsupported key type");
    }

    try {
      if (loggingEnabled)
        LOG.info("[KMS] Encrypting data with key ID %s", keyId);
      SecretKeySpec secretKeySpec = new SecretKeySpec(key.keyMaterial, "AES");
      // A bare "AES" lets the provider choose mode and padding, which is ECB with PKCS5 padding on
      // the standard JDK providers. So 20 input bytes encrypt to 32 bytes (two 16-byte blocks),
      // and decrypt must resolve to the same default.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
      byte[] encryptedData = cipher.doFinal(data);
      return CryptoResult.succeeded(encryptedData);
    } catch (Exception e) {
      // Cipher errors, such as a key of unusable length, come back as a failed result carrying the
      // exception message instead of being thrown.
      return CryptoResult.failed(e.getMessage());
    }
  }

  @Override
  public CryptoResult decrypt(final String keyId, final byte[] data) {
    simulateLatency();
    Key key;
    synchronized (keyLock) {
      key = keys.get(keyId);
    }
    if (key == null) {
      return CryptoResult.failed("Key not found");
    }
    if (!key.active) {
      return CryptoResult.failed("Key not active");
    }
    if (!"AES".equals(key.type)) {
      return CryptoResult.failed("Unsupported key type");
    }

    try {
      if (loggingEnabled)
        LOG.info("[KMS] Decrypting data with key ID %s", keyId);
      SecretKeySpec secretKeySpec = new SecretKeySpec(key.keyMaterial, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
      // Input not produced with this key, or whose length is not a whole number of 16-byte blocks,
      // fails here and becomes a failed result.
      byte[] decryptedData = cipher.doFinal(data);
      return CryptoResult.succeeded(decryptedData);
    } catch (Exception e) {
      return CryptoResult.failed(e.getMessage());
    }
  }

  @Override
  public KeyOperationResult revokeKey(final String keyId) {
    simulateLatency();
    Key key;
    synchronized (keyLock) {
      key = keys.get(keyId);
      if (key == null) {
        return KeyOperationResult.failed("Key not found");
      }
      // A destroyed key also has revoked set, so revoking it again fails here too.
      if (key.revoked) {
        return KeyOperationResult.failed("Key already revoked");
      }
      if (loggingEnabled) LOG.info("[KMS] Revoking key with ID %s", keyId);
      key.setState(KeyState.REVOKED);
      saveKeysToFile();
    }
    return KeyOperationResult.succeeded(keyId);
  }

  @Override
  public KeyOperationResult revokeAndDestroyKey(final String keyId) {
    simulateLatency();
    Key key;
    synchronized (keyLock) {
      key = keys.get(keyId);
      if (key == null) {
        return KeyOperationResult.failed("Key not found");
      }
      // Any revoked key is rejected, so a key that was only revoked cannot later be destroyed
      // through this method.
      if (key.revoked || key.destroyed) {
        return KeyOperationResult.failed("Key already revoked and destroyed");
      }
      if (loggingEnabled)
        LOG.info("[KMS] Revoking and destroying key with ID %s", keyId);
      key.setState(KeyState.DESTROYED);
      saveKeysToFile();
    }
    return KeyOperationResult.succeeded(keyId);
  }

  private void loadKeysFromFile() {
    if (loggingEnabled) LOG.info("[KMS] Loading keys from file %s", dataPath);
    try (FileReader reader = new FileReader(dataPath)) {
      Type keyListType = new TypeToken<List<Key>>() {}.getType();
      // Gson returns null for an empty file, which the check below treats as an empty store; a
      // later entry with a duplicate id replaces the earlier one.
      List<Key> keyList = gson.fromJson(reader, keyListType);
      if (keyList != null) {
        for (Key key : keyList) {
          keys.put(key.id, key);
        }
      }
    } catch (IOException e) {
      // Any read error, including a missing file, leaves the store empty instead of failing
      // construction.
      LOG.info("[KMS] No existing key file found. Starting with an empty key store.");
    }
  }

  private void saveKeysToFile() {
    if (loggingEnabled) LOG.info("[KMS] Saving keys to file %s", dataPath);
    // Overwrites the file with the full current list each time rather than appending the change.
    try (FileWriter writer = new FileWriter(dataPath)) {
      // Copied into a list so it is written in the same List<Key> shape that loadKeysFromFile
      // reads back.
      List<Key> keyList = new ArrayList<>(keys.values());
      gson.toJson(keyList, writer);
    } catch (IOException e) {
      LOG.error(e, "[KMS] Failed to save keys to file");
    }
  }

  private void simulateLatency() {
    // Zero or negative latency turns the delay off.
    if (latency <= 0) {
      return;
    }
    try {
      // The delay is in milliseconds and happens before keyLock is taken, so concurrent callers
      // wait in parallel, not in turn.
      Thread.sleep(latency);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and lets the operation continue without the rest of the delay.
      Thread.currentThread().interrupt();
    }
  }
}
