package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class VmCertificateDistinguishedNameAdto {
    public H3T.VmCertificateDistinguishedNameAdto_commonName commonName;
    public H3T.VmCertificateDistinguishedNameAdto_org org;
    public H3T.VmCertificateDistinguishedNameAdto_orgUnit orgUnit;
    public VmCertificateDistinguishedNameAdto() {
    }
}
