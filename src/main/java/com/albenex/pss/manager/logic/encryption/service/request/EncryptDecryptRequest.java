/*
 * Builds the JSON message for one KMS encrypt or decrypt call. The operation comes from the type
 * field, so one record serves both directions. The request payload carries three parts in this
 * order: the key UID, a crypto-parameters block (algorithm, padding, hashing and block cipher) and
 * the data bytes. All of it is wrapped in one batch item with the credentials.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * Encryption and decryption request
 * @param type the type of operation of the request
 * @param data the data to be encrypted or decrypted (depending on the type of the request)
 * @param privateKeyUid the KMS resource UID for the decryption private key
 * @param username the username of the KMS client
 * @param password the password of the KMS client
 * @param cryptoAlgorithm the algorithm used for the encryption process
 * @param paddingMethod the padding method to add to the encrypted/decrypted blob
 * @param hashingAlgorithm the hashing algorithm to be used on the encrypted/decrypted blob
 * @param blockCipher the block cipher to be used on the encrypted/decrypted blob
 */
public record EncryptDecryptRequest(CryptoOperation type, byte[] data, String privateKeyUid, String username,
                                    String password, String cryptoAlgorithm, String paddingMethod,
                                    String hashingAlgorithm, String blockCipher
) implements DownstreamKmsRequest {

    @Override
    public String payload() {
        // The operation is taken from type() and not fixed, unlike the other request records, so
        // encryption and decryption send exactly the same payload shape.
        var payload = CryptoMessage.batchItemPayloadWith(
                CryptoMessage.operationTypeAs(type()),
                CryptoMessage.requestPayloadAs(
                        CryptoMessage.uniqueKeyAs(privateKeyUid()),
                        CryptoMessage.cryptoParametersAs(cryptoAlgorithm(), paddingMethod(), hashingAlgorithm(), blockCipher()),
                        CryptoMessage.dataAs(data())
                )
        );

        return CryptoMessage.jsonForMessageWithHeadersAndCredentials(username(), password(), payload);
    }

    @Override
    public String toString() {
        // The data bytes are never printed: non-null data shows as [PROTECTED] and null shows as
        // [], alongside the masked password.
        return "EncryptDecryptRequest{" +
                "type=" + type +
                ", data=" + (data != null ? "[PROTECTED]" : "[]") +
                ", privateKeyUid='" + privateKeyUid + '\'' +
                ", username='" + username + '\'' +
                ", password='[PROTECTED]'" +
                ", cryptoAlgorithm='" + cryptoAlgorithm + '\'' +
                ", paddingMethod='" + paddingMethod + '\'' +
                ", hashingAlgorithm='" + hashingAlgorithm + '\'' +
                ", blockCipher='" + blockCipher + '\'' +
                '}';
    }
}
