package com.albenex.pss.manager.logic.device;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import com.albenex.pss.manager.model.Key;

/**
 * Answers an external agent's challenge with one of the server's SSH keys, proving the server
 * holds the private key the agent knows by fingerprint.
 * <p>
 * Guessed format (the tree does not show the agent side): the response is the Base64 of a
 * SHA256withRSA signature over the UTF-8 bytes of the challenge text.
 */
public final class ChallengeAuth {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private ChallengeAuth() {
    }

    /**
     * @return the Base64 signature of the challenge made with the private key of {@code key}
     * @throws IllegalArgumentException if the challenge is null or the key cannot be read or used
     */
    public static String generateResponse(String challenge, Key key) {
        if (challenge == null) {
            throw new IllegalArgumentException("No challenge");
        }
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey(key.getKeyText()));
            signature.update(challenge.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException | IOException e) {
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
