package com.albenex.pss.manager.logic.ccaware.model.token;

/**
 * A request for a SAS token for one resource type and access type, for the configured agency and
 * customer.
 */
public class SasTokenRequestAdto {
    public String agencyId;
    public String customerId;
    public ResourceType resourceType;
    public AccessType accessType;

    public SasTokenRequestAdto(String agencyId, String customerId, ResourceType resourceType, AccessType accessType) {
        this.agencyId = agencyId;
        this.customerId = customerId;
        this.resourceType = resourceType;
        this.accessType = accessType;
    }
}
