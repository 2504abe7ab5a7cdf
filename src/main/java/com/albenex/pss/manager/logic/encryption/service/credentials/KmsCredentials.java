package com.albenex.pss.manager.logic.encryption.service.credentials;

/**
 * Credentials for a key management service; the type names how they are presented to it.
 */
public interface KmsCredentials {

    String getCredentialType();
}
