package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class CertificateImportResultAdto {
    public H3T.CertificateImportResultAdto_result result;
    public H3T.CertificateImportResultAdto_certificate certificate;
    public CertificateImportResultAdto() {
    }
}
