/*
 * Serializable settings for the Aware integration, stored as JSON through the nested user type.
 * equals compares all seven fields, using StringUtil.areEqual for every string except
 * clientSecret, which uses Objects.equals. hashCode combines the same seven fields. The static
 * isEnabled treats a missing config as disabled.
 */
package com.albenex.pss.manager.logic.ccaware.config;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class CCAwareConfig
    implements Serializable
{
    private static final long serialVersionUID = 5604268079318256L;

    public boolean enabled;

    public String agencyId;

    public String customerId;

    public String authenticationHost;

    public String serviceHost;

    public String clientId;

    @JsonRedact
    public String clientSecret;

    @Override
    public boolean equals(Object o)
    {
        // Checks are ordered from identity and type through each field, and the first mismatch
        // returns false.
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        CCAwareConfig that = (CCAwareConfig)o;
        if (enabled != that.enabled)
        {
            return false;
        }
        if (!StringUtil.areEqual(agencyId, that.agencyId))
        {
            return false;
        }
        if (!StringUtil.areEqual(customerId, that.customerId))
        {
            return false;
        }
        if (!StringUtil.areEqual(authenticationHost, that.authenticationHost))
        {
            return false;
        }
        if (!StringUtil.areEqual(serviceHost, that.serviceHost))
        {
            return false;
        }
        if (!StringUtil.areEqual(clientId, that.clientId))
        {
            return false;
        }
        return Objects.equals(clientSecret, that.clientSecret);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(enabled, agencyId, customerId, authenticationHost, serviceHost, clientId, clientSecret);
    }

    /**
     * Null-safe check, so a caller without a stored config gets false and no exception.
     */
    public static boolean isEnabled(CCAwareConfig config)
    {
        return config != null && config.enabled;
    }

    /**
     * Hibernate user type that passes CCAwareConfig.class to the JSON base type so the base knows
     * which class to read and write.
     */
    public static class CCAwareConfigUserType
        extends JsonUserType<CCAwareConfig>
    {
        public CCAwareConfigUserType()
        {
            super(CCAwareConfig.class);
        }
    }
}
