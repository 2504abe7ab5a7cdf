package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.hibernate.annotations.JdbcTypeCode;

/**
 * An SSH key pair the server uses to talk to devices: the private key (PEM text) with a
 * description. A shareable key is one that may be given to devices and to other sites. The public
 * key text (OpenSSH form) and the fingerprint (MD5 of the public key, as colon-separated hex) are
 * worked out from the private key.
 */
@Entity
@Table(name = "\"key\"")
public class Key extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();

    private String description;
    private String keyText;
    private String fingerprint;
    private boolean shareable;

    protected Key() {
    }

    public Key(String description, char[] keyText, boolean shareable) {
        this.description = description;
        this.keyText = new String(keyText);
        this.shareable = shareable;
        this.fingerprint = computeFingerprint(publicKeyBlob(this.keyText));
    }

    /**
     * The built-in shareable key that devices come with (the file named by keys.device.demo);
     * null if the file cannot be read.
     */
    public static Key demo(InitSettings initSettings) {
        return fromFile("Built-in key", initSettings.getDeviceDemoKeyFile(), true);
    }

    /**
     * The key a device accepts after a factory reset (the file named by keys.device.reset); null
     * if the file cannot be read.
     */
    public static Key reset(InitSettings initSettings) {
        return fromFile("Reset key", initSettings.getDeviceResetKeyFile(), false);
    }

    private static Key fromFile(String description, String path, boolean shareable) {
        if (StringUtil.isEmpty(path)) {
            LOG.error("No key file configured for %s", description);
            return null;
        }
        try {
            String text = Files.readString(new File(path).toPath(), StandardCharsets.US_ASCII);
            return new Key(description, text.toCharArray(), shareable);
        } catch (IOException | RuntimeException e) {
            LOG.error(e, "Cannot read key file %s", path);
            return null;
        }
    }

    @JdbcTypeCode(Types.CLOB)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The private key as PEM text.
     */
    @JdbcTypeCode(Types.CLOB)
    @Column(nullable = false)
    public String getKeyText() {
        return keyText;
    }

    protected void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    @Column(length = 255)
    public String getFingerprint() {
        return fingerprint;
    }

    protected void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    /**
     * The public key in OpenSSH form ("ssh-rsa" and the Base64 key).
     */
    @Transient
    public String getPublicKeyText() {
        return "ssh-rsa " + Base64.getEncoder().encodeToString(publicKeyBlob(keyText));
    }

    /**
     * The SSH wire form of the RSA public key of the private key text.
     */
    private static byte[] publicKeyBlob(String pem) {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object o = parser.readObject();
            PrivateKeyInfo info;
            if (o instanceof PEMKeyPair kp) {
                info = kp.getPrivateKeyInfo();
            } else if (o instanceof PrivateKeyInfo pki) {
                info = pki;
            } else {
                throw new IllegalArgumentException("Not an unencrypted private key");
            }
            RSAPrivateKey rsa = RSAPrivateKey.getInstance(info.parsePrivateKey());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeString(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
            writeString(out, rsa.getPublicExponent().toByteArray());
            writeString(out, rsa.getModulus().toByteArray());
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read private key", e);
        }
    }

    private static void writeString(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static String computeFingerprint(byte[] blob) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(blob);
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "Key[" + getId() + ", " + description + ", " + fingerprint + "]";
    }
}
