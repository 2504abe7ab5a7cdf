/*
 * Builds the JSON message that asks the KMS to create a symmetric key with a given algorithm,
 * length, usage mask and activation time. payload() nests a TemplateAttribute structure inside a
 * RequestPayload whose ObjectType is SymmetricKey. It wraps that payload in a single create batch
 * item and then adds the headers and credentials.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

import java.util.Date;

/**
 * Create key request
 * @param username the username of the KMS client
 * @param password the password of the KMS client
 * @param algorithm crypto algorithm to be used in key generation
 * @param length crypto length
 * @param mask usage mask
 * @param activationDate date the crypto will be activated
 */
public record CreateKeyRequest(String username, String password, String algorithm, int length, String mask, Date activationDate) implements DownstreamKmsRequest {

    @Override
    public String payload() {
        // The attributes are grouped under TemplateAttribute in this order: algorithm, length,
        // mask, activation time.
        var attributeStructure = new CryptoMessage( "TemplateAttribute", null,
                CryptoMessage.cryptoAlgorithm(algorithm()),
                CryptoMessage.cryptoLength(length()),
                CryptoMessage.cryptoMask(mask()),
                CryptoMessage.activationTime(activationDate()));
        var symmetricKeyPayload = CryptoMessage.structure("RequestPayload",
                CryptoMessage.enumeration("ObjectType", "SymmetricKey"),
                attributeStructure
        );
        var payload = CryptoMessage.batchItemPayloadWith(
                CryptoMessage.operationTypeAs(CryptoOperation.CREATE_SYMMETRIC_KEY),
                symmetricKeyPayload
        );
        return CryptoMessage.jsonForMessageWithHeadersAndCredentials(username(), password(), payload);
    }

    @Override
    public String toString() {
        // Every field except the password is printed, so the key parameters stay visible in logs
        // without exposing the credential.
        return "CreateKeyRequest{" +
                "username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                ", algorithm='" + algorithm + '\'' +
                ", length=" + length +
                ", mask='" + mask + '\'' +
                ", activationDate=" + activationDate +
                '}';
    }
}
