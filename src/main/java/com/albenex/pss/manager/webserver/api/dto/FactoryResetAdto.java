package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class FactoryResetAdto {
    public H3T.FactoryResetAdto_eSimDeletion eSimDeletion;
    public FactoryResetAdto() {
    }
    public FactoryResetAdto(boolean p0) {
    }
}
