/*
 * Delegates to the static CertificateUtil.decodePrivateKey so that callers decode private key
 * bytes through an instance method.
 */
package com.albenex.pss.manager.logic.certificates;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

public class PrivateKeyDecoder
{
    public PrivateKey decodePrivateKey(byte[] keyBytes,
                                       String algorithm)
        throws GeneralSecurityException
    {
        return CertificateUtil.decodePrivateKey(keyBytes, algorithm);
    }
}
