package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key a file space's content is encrypted with: its type and the key bytes in Base64, which
 * are themselves encrypted with the server's key encryptor once that is in use. Stored as JSON in
 * the encryption_key column of file_space.
 */
public class FileSpaceEncryptionKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The largest key size, in bits, that file space encryption supports. */
    public static final int MAX_SUPPORTED_KEY_SIZE = 256;

    /**
     * Binds this class to a JSON column.
     */
    public static class FileSpaceEncryptionKeyUserType extends JsonUserType<FileSpaceEncryptionKey> {
        public FileSpaceEncryptionKeyUserType() {
            super(FileSpaceEncryptionKey.class);
        }
    }

    /**
     * The cipher the key is for.
     */
    public enum KeyType {
        AES_256
    }

    private KeyType keyType;
    private String keyData;
    private boolean keyDataEncrypted;

    public FileSpaceEncryptionKey() {
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    /**
     * The key bytes in Base64, encrypted when isKeyDataEncrypted.
     */
    public String getKeyData() {
        return keyData;
    }

    public void setKeyData(String keyData) {
        this.keyData = keyData;
    }

    public boolean isKeyDataEncrypted() {
        return keyDataEncrypted;
    }

    public void setKeyDataEncrypted(boolean keyDataEncrypted) {
        this.keyDataEncrypted = keyDataEncrypted;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileSpaceEncryptionKey that && keyType == that.keyType
                && Objects.equals(keyData, that.keyData) && keyDataEncrypted == that.keyDataEncrypted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyType, keyData, keyDataEncrypted);
    }
}
