/*
 * Builds the JSON message that asks the KMS to activate an already created resource, identified by
 * its UID, as a single batch item sent with the caller's credentials.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * Activate resource request
 * @param keyUid the resource UID to be activated
 * @param username kms service username
 * @param password kms service password
 */
public record ActivateResourceRequest(String keyUid, String username, String password) implements DownstreamKmsRequest {

    @Override
    public String payload() {
        // The batch item pairs the activate operation with a RequestPayload that carries only the
        // UniqueIdentifier text field.
        var payload = CryptoMessage.batchItemPayloadWith(
                CryptoMessage.operationTypeAs(CryptoOperation.ACTIVATE_CREATED_RESOURCE),
                CryptoMessage.structure(
                        "RequestPayload",
                        CryptoMessage.textString("UniqueIdentifier", keyUid())
                )
        );
        return CryptoMessage.jsonForMessageWithHeadersAndCredentials(username(), password(), payload);
    }

    @Override
    public String toString() {
        // Only the password is masked, so the UID and username still show when the request is
        // logged.
        return "ActivateResourceRequest{" +
                "keyUid='" + keyUid + '\'' +
                ", username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                '}';
    }
}
