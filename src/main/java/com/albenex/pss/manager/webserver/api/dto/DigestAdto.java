package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class DigestAdto {
    public H3T.DigestAdto_type type;
    public H3T.DigestAdto_digest digest;
    public DigestAdto() {
    }
    public DigestAdto(com.albenex.pss.manager.model.FileDigest p0, boolean p1) {
    }
}
