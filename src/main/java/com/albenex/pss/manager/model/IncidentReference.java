package com.albenex.pss.manager.model;

import java.io.Serializable;

/**
 * Names an incident without holding it: the server (basestation) it belongs to and its
 * signature.
 */
public class IncidentReference implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Basestation basestation;
    public final String signature;

    public IncidentReference(Basestation basestation, String signature) {
        this.basestation = basestation;
        this.signature = signature;
    }

    public IncidentReference(Incident incident) {
        this(incident.getBasestation(), incident.getSignature());
    }

    @Override
    public String toString() {
        return signature;
    }
}
