/*
 * Builds the KMS message that revokes a resource by UID with reason code Unspecified, as a single
 * batch item carrying the caller's credentials.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * Revoke resource request
 * @param keyUid the resource UID to be revoked
 * @param username kms service username
 * @param password kms service password
 */
public record RevokeResourceRequest(String keyUid, String username, String password) implements DownstreamKmsRequest {

    @Override
    public String payload() {
        // This is the same revoke item as in the revoke-and-destroy request but sent alone, so the
        // resource is revoked and not destroyed.
        var payload = CryptoMessage.batchItemPayloadWith(
                CryptoMessage.operationTypeAs(CryptoOperation.REVOKE_RESOURCE),
                CryptoMessage.structure(
                "RequestPayload",
                CryptoMessage.textString("UniqueIdentifier", keyUid()),
                CryptoMessage.structure(
                    "RevocationReason",
                    CryptoMessage.enumeration("RevocationReasonCode", "Unspecified")
                    )
                )
        );
        return CryptoMessage.jsonForMessageWithHeadersAndCredentials(username(), password(), payload);
    }

    @Override
    public String toString() {
        // Only the password is masked; the UID and username print as given.
        return "RevokeResourceRequest{" +
                "keyUid='" + keyUid + '\'' +
                ", username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                '}';
    }
}
