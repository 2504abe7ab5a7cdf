package com.albenex.pss.manager.logic.device;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import com.albenex.pss.manager.model.Key;

/**
 * Answers an external agent's challenge with one of the server's SSH keys, proving the server
 * holds the private key the agent knows by its public half: the challenge is a secret encrypted
 * with the public key (Base64), and the response is the decrypted secret (Base64), which the agent
 * compares with the secret it made.
 */
public final class ChallengeAuth {

    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private ChallengeAuth() {
    }

    /**
     * @return the Base64 of the challenge decrypted with the private key of {@code key}
     * @throws IllegalArgumentException if the challenge is null or the key cannot be read or used
     */
    public static String generateResponse(String challenge, Key key) {
        if (challenge == null) {
            throw new IllegalArgumentException("No challenge");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, privateKey(key.getKeyText()));
            return Base64.getEncoder().encodeToString(cipher.doFinal(Base64.getDecoder().decode(challenge)));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot answer challenge with key " + key.getFingerprint(), e);
        }
    }

    private static PrivateKey privateKey(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (o instanceof PEMKeyPair pair) {
                return converter.getKeyPair(pair).getPrivate();
            }
            if (o instanceof PrivateKeyInfo info) {
                return converter.getPrivateKey(info);
            }
            throw new IOException("Not an unencrypted private key");
        }
    }
}
