package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the certificate import request.
 */
public class CertificateImportRequestAdto {

    public boolean doImport;
    public String password;
}
