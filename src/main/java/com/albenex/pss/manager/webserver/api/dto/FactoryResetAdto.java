package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for a factory reset request: whether the device's eSIM profiles are deleted too.
 */
public class FactoryResetAdto {

    public boolean eSimDeletion;

    public FactoryResetAdto() {
    }

    public FactoryResetAdto(boolean eSimDeletion) {
        this.eSimDeletion = eSimDeletion;
    }
}
