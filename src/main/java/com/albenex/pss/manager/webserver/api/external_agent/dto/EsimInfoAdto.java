/*
 * Carries a device's eSIM details (a name, a lifecycle state, the eid and an error text), with
 * value equality over all four fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

public class EsimInfoAdto
{
    public enum EsimState
    {
        unknown,
        not_provisioned,
        provisioning,
        provisioned,
        not_activated
    }

    /**
     * Lists provisioning failure reasons; nothing in this class links them to the error field,
     * which is held as free text.
     */
    public enum EsimProvisionError
    {
        undock_timeout,
        profile_already_exists,
        scan_timeout,
        download_failed,
        no_network_available,
        network_auth_failed,
        provisioning_timeout,
        generic_error
    }

    public String name;
    public EsimState state;
    public String eid;
    public String error;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        EsimInfoAdto that = (EsimInfoAdto) o;
        // State is compared with == because enum constants are singletons; the strings go through
        // Objects.equals, so two nulls match.
        return Objects.equals(name, that.name) && state == that.state && Objects.equals(eid, that.eid)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, state, eid, error);
    }
}
