/*
 * Builds one KMS message that first revokes a resource and then destroys it, both addressed by the
 * same key UID. The two batch items are built separately and passed together with the credentials.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * Revoke and destroy resource request
 * @param keyUid the resource UID to be revoked and destroyed
 * @param username kms service username
 * @param password kms service password
 */
public record RevokeAndDestroyResourceRequest(String keyUid, String username, String password) implements DownstreamKmsRequest {

    @Override
    public String payload() {
        // The revoke item holds the UID plus a RevocationReason structure whose code is always
        // Unspecified.
        var revokePayload = CryptoMessage.batchItemPayloadWith(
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
        // The destroy item carries only the UID and no reason.
        var destroyPayload = CryptoMessage.batchItemPayloadWith(
                CryptoMessage.operationTypeAs(CryptoOperation.DESTROY_RESOURCE),
                CryptoMessage.structure(
                        "RequestPayload",
                        CryptoMessage.textString("UniqueIdentifier", keyUid())
                )
        );
        // The 2 equals the number of batch items passed after it, and the items go in with revoke
        // first and destroy second.
        return CryptoMessage.jsonForMessageWithHeadersAndCredentials(username(), password(), 2, revokePayload, destroyPayload);
    }

    @Override
    public String toString() {
        return "RevokeAndDestroyResourceRequest{" +
                "keyUid='" + keyUid + '\'' +
                ", username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                '}';
    }
}
