/*
 * Holds a KMS username and password as a credentials value whose type tag is "UsernameAndPassword"
 * and whose string form masks the password.
 */
package com.albenex.pss.manager.logic.encryption.service.credentials;

public record KmsUsernamePasswordCredentials(String username, String password) implements KmsCredentials {

    @Override
    public String getCredentialType() {
        return "UsernameAndPassword";
    }

    @Override
    public String toString() {
        return "KmsUsernamePasswordCredentials{" +
                "username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                '}';
    }

}
