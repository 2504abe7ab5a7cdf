/*
 * Persists a private key only in scrambled form, together with the id of the key used to scramble
 * it, its algorithm name, its kind and its creation time. Two constructors ask a KeyEncryptor for
 * a fresh key id and encrypt the encoded key bytes under it. The third adopts bytes that are
 * already scrambled and gives them a random id. update copies key material from another instance
 * so that a stored row can be refreshed in place.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.security.PrivateKey;
import java.sql.Types;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The entity name is private_key; a certificate refers to a row here through its private_key_id
 * column.
 */
@Entity(name = "private_key")
public class StoredPrivateKey extends HibernateEntity {

    private String keyId;
    private StoredPrivateKeyType type;
    private String privateKeyAlgorithm;
    private byte[] scrambledPrivateKey;
    private Instant createdDate;

    /**
     * Constructor for the JPA system.
     */
    protected StoredPrivateKey() {
    }


    /**
     * Constructor for creating and storing a new private key.
     *
     * @param privateKey the private key
     */
    public StoredPrivateKey(StoredPrivateKeyType type, KeyEncryptor encryptor, PrivateKey privateKey) throws ScrambleKeyMissingException, EncryptionKeyException, EncryptionFailureException {
        // The key id must be obtained first, because encryptBytes takes it to choose the
        // encryption key, and it is stored so the bytes can be matched to it later.
        keyId = encryptor.newEncryptionKey();
        this.type = type;
        this.scrambledPrivateKey = encryptor.encryptBytes(keyId, privateKey.getEncoded());
        this.privateKeyAlgorithm = privateKey.getAlgorithm();
        this.createdDate = DateUtil.getInstantMs();
    }

    public StoredPrivateKey(StoredPrivateKeyType type, KeyEncryptor encryptor, byte[] privateKey) throws ScrambleKeyMissingException, EncryptionKeyException, EncryptionFailureException {
        this.keyId = encryptor.newEncryptionKey();
        this.type = type;
        this.scrambledPrivateKey = encryptor.encryptBytes(keyId, privateKey);
        // Raw bytes carry no algorithm, so an empty string is stored to satisfy the not-null
        // constraint.
        this.privateKeyAlgorithm = "";
        this.createdDate = DateUtil.getInstantMs();
    }

    public StoredPrivateKey(StoredPrivateKeyType type, byte[] scrambledPrivateKey) {
        // The id here is a random UUID string rather than one issued by a KeyEncryptor, and the
        // bytes are stored exactly as given.
        this.keyId = UUID.randomUUID().toString();
        this.type = type;
        this.scrambledPrivateKey = scrambledPrivateKey;
        this.privateKeyAlgorithm = "";
        this.createdDate = DateUtil.getInstantMs();
    }

    /**
     * Stored as a CLOB column rather than a bounded string.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    @NotNull
    public StoredPrivateKeyType getType() {
        return type;
    }

    public void setType(StoredPrivateKeyType type) {
        this.type = type;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getPrivateKeyAlgorithm() {
        return privateKeyAlgorithm;
    }

    public void setPrivateKeyAlgorithm(String privateKeyAlgorithm) {
        this.privateKeyAlgorithm = privateKeyAlgorithm;
    }

    @NotNull
    public byte[] getScrambledPrivateKey() {
        return scrambledPrivateKey;
    }

    public void setScrambledPrivateKey(byte[] scrambledPrivateKey) {
        this.scrambledPrivateKey = scrambledPrivateKey;
    }

    @NotNull
    public Instant getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Instant createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Replace the fields in this object with data from parameter. Return true
     * if there were actually changes, otherwise return false
     *
     * @return true if any fields in this object changed
     */
    public boolean update(StoredPrivateKey spk) {
        boolean changed = false;

        if (!StringUtil.areEqual(privateKeyAlgorithm, spk.privateKeyAlgorithm)
            || Arrays.compare(scrambledPrivateKey, spk.scrambledPrivateKey) != 0) {
            changed = true;
            privateKeyAlgorithm = spk.privateKeyAlgorithm;
            scrambledPrivateKey = spk.scrambledPrivateKey;
            keyId = spk.keyId;
        }

        return changed;
    }
}
