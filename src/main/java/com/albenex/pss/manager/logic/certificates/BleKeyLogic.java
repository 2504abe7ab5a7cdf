package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Set;

/**
 * The estate BLE key: one random secret shared by the companion apps and devices of the estate,
 * stored encrypted as the ESTATE_BLE_KEY private key. It is created on first use (on a site it
 * normally arrives with the central manager's certificate metadata instead) and kept decrypted in
 * memory until the cache is cleared.
 *
 * The key is 32 random bytes.
 */
public class BleKeyLogic extends BaseLogic {
  private static final Log LOG = Log.makeLog();
  static final int BLE_KEY_BYTES = 32;

  private final KeyEncryptor keyEncryptor;
  private StoredPrivateKey cachedRecord;
  private byte[] cachedKey;

  public BleKeyLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
    super(logic, listeners);
    this.keyEncryptor = keyEncryptor;
  }

  /** The stored key record, created if there is none. */
  public synchronized StoredPrivateKey getEstateBleKeyRecord()
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    if (cachedRecord == null) {
      try (PssHibernateThreadContext ctxt = getContext()) {
        StoredPrivateKey spk = ctxt.db.privateKeys.find(StoredPrivateKeyType.ESTATE_BLE_KEY);
        if (spk == null) {
          byte[] key = new byte[BLE_KEY_BYTES];
          new SecureRandom().nextBytes(key);
          try {
            spk = new StoredPrivateKey(StoredPrivateKeyType.ESTATE_BLE_KEY, keyEncryptor, key);
          } catch (EncryptionFailureException e) {
            throw new GeneralSecurityException("Failed to encrypt the estate BLE key", e);
          }
          ctxt.db.privateKeys.save(spk);
          ctxt.commit();
          LOG.info("Created estate BLE key");
        }
        cachedRecord = spk;
      }
    }
    return cachedRecord;
  }

  /** The decrypted key, created if there is none. */
  public synchronized byte[] getEstateBleKey()
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    if (cachedKey == null) {
      StoredPrivateKey spk = getEstateBleKeyRecord();
      try {
        cachedKey = keyEncryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey());
      } catch (KeyInvalidException e) {
        throw new GeneralSecurityException("Cannot decrypt the estate BLE key", e);
      }
    }
    return cachedKey.clone();
  }

  /** True if the id is that of the current key record (as handed to the companion apps). */
  public boolean isBleKeyIdValid(long bleKeyId)
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    StoredPrivateKey spk = getEstateBleKeyRecord();
    return spk.getId() != null && spk.getId() == bleKeyId;
  }

  /** Forgets the cached key, so the next use reads the stored one again. */
  public synchronized void clearCache() {
    cachedRecord = null;
    cachedKey = null;
  }

  /** Deletes the stored key. */
  public synchronized void deleteAll() {
    try (PssHibernateThreadContext ctxt = getContext()) {
      ctxt.db.privateKeys.deleteAllOfType(Set.of(StoredPrivateKeyType.ESTATE_BLE_KEY));
      ctxt.commit();
    }
    clearCache();
  }
}
