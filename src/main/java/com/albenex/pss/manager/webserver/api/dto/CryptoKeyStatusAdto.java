package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.certificates.CryptoKeyErrorStatus;

/**
 * Web API JSON for the crypto key status.
 */
public class CryptoKeyStatusAdto {

    public CryptoKeyErrorStatus status;
    public String path;
}
