package com.albenex.pss.manager.logic.encryption.service.request;

/**
 * A request to the KMS, sent as the JSON body of a POST; toString never shows the password or the
 * data.
 */
public interface DownstreamKmsRequest {

    /** The whole JSON request message, credentials included. */
    String payload();
}
